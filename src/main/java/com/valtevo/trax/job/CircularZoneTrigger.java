/*
 * Classifies a point against a ring around a center. classify measures the distance in the
 * caller's reference system and returns 1 inside the inner radius, 2 beyond the outer one and 0 in
 * between, and ZoneJob matches that code against its state and mode mask.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.coords.ReferenceSystem;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public final class
CircularZoneTrigger implements ZoneTrigger
{
	private GeoPoint center;
	private int innerRadius;
	private int outerRadius;
	
	public byte
	classify( ReferenceSystem from, GeoPoint point )
	{
		// The cast drops the fraction, so with inner 100 and outer 200 a distance of 200.7 becomes
		// 200 and yields 0, not 2.
		int dist = (int)from.distance( point, center );
		
		if( dist < innerRadius )
			// within the inner radius
			return 1;
		else if( dist > outerRadius )
			// beyond the outer radius
			return 2;
		
		// between both radii
		return 0;
	}
	
	public void
	write( MessageStream out ) throws IOException
	{
		out.write( this );
	}
	
	public GeoPoint
	getCenter()
	{
		return this.center;
	}
	
	public void
	setCenter( GeoPoint center )
	{
		this.center = center;
	}
	
	public int
	getInnerRadius()
	{
		return this.innerRadius;
	}
	
	public void
	setInnerRadius( int innerRadius )
	{
		this.innerRadius = innerRadius;
	}
	
	public int
	getOuterRadius()
	{
		return this.outerRadius;
	}
	
	public void
	setOuterRadius( int outerRadius )
	{
		this.outerRadius = outerRadius;
	}
	
	public String
	toString()
	{
		final StringBuffer b = new StringBuffer();
		b.append( " CircularZoneTrigger: " );
		b.append( "center=" ).append( center ).append( ", " );
		b.append( "innerRadius=" ).append( innerRadius).append( ", " );
		b.append( "outerRadius=" ).append( outerRadius );
		return b.toString();
	}
}
