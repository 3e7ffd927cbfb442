/*
 * Fires a job once at least millis milliseconds have passed since it last fired, ignoring the fix
 * passed in.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public final class
PeriodicJob extends Job
{
	/**
	 * -1 marks never fired, so the first check compares the whole clock value with millis and
	 * fires.
	 */
	private long lastFired = -1;
	private int millis;

	
	public String
	toString()
	{
		StringBuffer b = new StringBuffer();
		b.append( "PeriodicJob" );
		b.append( " (type=" ).append( 1 ).append( ")" );
		b.append( ", " ).append( "millis=" ).append( millis );

		return b.toString();
	}
	
	public byte
	getType()
	{
		return 1;
	}
	
	public int
	getMillis()
	{
		return this.millis;
	}
	
	/** sets the number of  milliseconds this
	 *  trigger fires after.
	 *  */
	public void
	setMillis( int time )
	{
		this.millis = time;
	}
	
	public boolean
	checkTrigger( PositionFix p )
	{
        // With millis 5000 after a fire at t, a check at t+4999 gives false and one at t+5000
        // fires again.
        boolean shouldTrigger = (System.currentTimeMillis()-lastFired) >= millis;
		if (shouldTrigger)
		{
			lastFired = System.currentTimeMillis();
		}

		return shouldTrigger;
	}
	
	public void
	write( MessageStream out ) throws IOException
	{
		out.write( this );
	}
	
	public void
	writeAlternate( MessageStream out ) throws IOException
	{
		out.writeAlternate( this );
	}
}
