package com.valtevo.trax.job;

import com.valtevo.trax.coords.ReferenceSystem;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.protocol.Message;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;
import java.util.Date;

/**
 * a determined position: a geo point together with the id
 * of its reference system, the date, a quality value and
 * a validity flag.
 */
public final class
PositionFix implements Message
{
	private GeoPoint  point;
	/**
	 * Resolved through ReferenceSystem.forId when jobs measure distances from this fix.
	 */
	private byte refSystem = 1;
	private Date 		date;	
	private byte   quality = 0;	
	/**
	 * A fix counts as valid until marked otherwise.
	 */
	private boolean  valid = true;

	public boolean
	isValid()
	{
		return valid;
	}
	
	public void
	setValid( boolean valid )
	{
		this.valid = valid;
	}

	/**
	 * The quality value is not included in this text.
	 */
	public String
	toString()
	{
		StringBuffer out = new StringBuffer();
		out.append( "point: "   ).append( point )
			.append( " refSys: "  ).append( ReferenceSystem.forId(refSystem) )
			.append( " date: "   ).append( date )
			.append( " valid: " ).append( valid );

		return out.toString();
	}

	/**
	 * Stored as given; it must be set before a job checks this fix, because the jobs measure
	 * distances from it.
	 */
	public void
	setPoint( GeoPoint point )
	{
		this.point = point;
	}

	public GeoPoint
	getPoint()
	{
		return this.point;
	}

	public byte
	getQuality()
	{
		return quality;
	}
	
	/**
	 * Sets the quality of the fix.
	 */
	public void
	setQuality( byte quality )
	{
		this.quality = quality;
	}

	public void
	setDate( Date date )
	{
		this.date = date;
	}

	public Date
	getDate()
	{
		return this.date;
	}

	/** sets the id of the reference system, the default is 1.
	 * */
	public void
	setRefSystem( byte system )
	{
		this.refSystem = system;
	}

	public byte
	getRefSystem()
	{
		return refSystem;
	}

	public void
	write( MessageStream out ) throws IOException
	{
		out.write( this );
	}
	
}
