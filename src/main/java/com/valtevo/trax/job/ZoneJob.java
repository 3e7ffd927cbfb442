package com.valtevo.trax.job;

import com.valtevo.trax.coords.ReferenceSystem;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * Triggers when a fix moves into the inner circle or beyond the outer radius of its zone, limited
 * to the classifications whose bits are set in mode.
 */
public final class
ZoneJob extends SpatialJob
{
	// last classification returned by the zone, 0 while none was seen
	private byte state = 0;
	
	// bit mask of the classifications that trigger the job
	private byte mode = 3;
	private byte triggerPolicy = 1;
	private boolean alreadyTriggered = false;

	private CircularZoneTrigger zone;
	
	public byte
	getType()
	{
		return 3;
	}
	
	public CircularZoneTrigger
	getZone()
	{
		return this.zone;
	}
	
	public void
	setZone( CircularZoneTrigger zone )
	{
		this.zone = zone;
	}
	
	public void
	setMode( byte mode )
	{
		this.mode = mode;
	}
	
	public byte
	getMode()
	{
		return this.mode;
	}
	
	public boolean
	checkTrigger( PositionFix point )
	{
		// With policy 0, once the job has triggered, it returns before classifying, so state is no
		// longer updated.
		if( alreadyTriggered && triggerPolicy == 0 )
			// already triggered once
			return false;
		
		// zone must be set before the first call.
		ReferenceSystem refSystem = ReferenceSystem.forId( point.getRefSystem() );

		// 0 means the point lies between the inner and the outer radius
		byte classification;
		// A point between the radii keeps the previous state, so inside, between, inside again
		// does not trigger a second time. From the initial state 0, the first inside or outside
		// fix counts as a crossing.
		if( (classification=zone.classify( refSystem, point.getPoint() )) != 0 && state != classification )
		{
			// we cross a boundary
			this.state = classification;
			
			// state changes even when mode masks the new side out. For example, with mode 1,
			// leaving records 2 without triggering, and returning inside triggers.
			if( (this.mode & classification) != 0 )
			{
				// remember that we have triggered the job
				// at least once
				this.alreadyTriggered = true;
				return true;
			}
		}
		
		return false;
	}
	
	/** sets the trigger policy. with policy 0 the job
	 * triggers only once, the default is 1.
	 * */
	public void
	setTriggerPolicy( byte policy )
	{
		this.triggerPolicy = policy;
	}
	
	public byte
	getTriggerPolicy()
	{
		return this.triggerPolicy;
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
	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append( "ZoneJob: " );
		b.append( "mode=" ).append( mode ).append( ", " );
		b.append( "state=" ).append( state ).append( "," );
		b.append( "triggerPolicy=" ).append( triggerPolicy ).append( ", " );
		b.append( "alreadyTriggered=" ).append( alreadyTriggered).append( ", " );
		b.append( "zone=" ).append( zone );
		return b.toString();
	}
}
