/*
 * Base of all jobs: each reports a type code, decides per position fix whether it fires, and
 * writes itself in two forms.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.protocol.Message;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public abstract class
Job implements Message
{
	public abstract byte getType();
	
	public abstract boolean
	checkTrigger( PositionFix point );

	public abstract void
	write( MessageStream out ) throws IOException;
	
	public abstract void
	writeAlternate( MessageStream out ) throws IOException;
}
