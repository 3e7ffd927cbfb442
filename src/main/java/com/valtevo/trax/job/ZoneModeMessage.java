/*
 * Message carrying a zone mode bit mask; nothing here changes it, so getMode returns 3.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.protocol.Message;
import com.valtevo.trax.protocol.MessageStream;

public final class
ZoneModeMessage implements Message
{
	private byte mode = 3;
	
	public byte
	getMode()
	{
		return this.mode;
	}
	
	public void
	write( MessageStream out )
	{
		out.write( this );
	}
}
