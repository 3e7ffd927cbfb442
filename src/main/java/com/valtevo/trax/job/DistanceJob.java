/*
 * Fires a job each time the tracked position has moved at least a set distance from where it last
 * fired; the first fix always fires and becomes the reference.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.coords.ReferenceSystem;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public final class
DistanceJob extends SpatialJob
{
	private GeoPoint lastPoint;
	private int distance;
	
	public String
	toString()
	{
		StringBuffer b = new StringBuffer();
		b.append( "DistanceJob" );
		b.append( " (type=" ).append( 2 ).append( ")" );
		b.append( ", " ).append( "distance=" ).append( distance );
		
		return b.toString();
	}
	
	public byte
	getType()
	{
		return 2;
	}
	
	public void
	setDistance( int distance )
	{
		this.distance = distance;
	}
	
	public int
	getDistance()
	{
		return this.distance;
	}
	
	public boolean
	checkTrigger( PositionFix point )
	{
		boolean triggered = false;
		// lastPoint moves only when the job fires, so with distance 100, fixes at 60 and then 120
		// from the reference give false, then true.
		if( lastPoint == null )
			triggered = true;
		else
		{
			// The reference system is taken from each fix's own id.
			final ReferenceSystem refSystem = ReferenceSystem.forId(point.getRefSystem() );
			final double d = refSystem.distance( lastPoint, point.getPoint() );
			triggered = d >= distance;
		}
		
		if( triggered )
			lastPoint = point.getPoint();
		
		return triggered;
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
