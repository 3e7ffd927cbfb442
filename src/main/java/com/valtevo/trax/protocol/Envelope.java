/*
 * Wraps an arbitrary payload with a type byte and a flags byte as one message, and write hands the
 * whole envelope to the stream. The no-argument constructor leaves type and flags 0 and payload
 * null for the setters to fill.
 */
package com.valtevo.trax.protocol;

import java.io.IOException;

public final class
Envelope implements Message
{
	private byte flags;
	private byte type;
	private Object payload;
	
	public
	Envelope()
	{
		
	}
	
	public Envelope( byte type, byte flags, Object payload )
	{
		this.type = type;
		this.flags = flags;
		this.payload = payload;
	}
	
	public void
	write( MessageStream out ) throws IOException
	{
		out.write( this );
	}
	
	public byte
	getType()
	{
		return this.type;
	}

	public void
	setType( byte type )
	{
		this.type = type;
	}
	
	public byte
	getFlags()
	{
		return this.flags;
	}
	
	public void
	setFlags( byte flags )
	{
		this.flags = flags;
	}
	
	public Object
	getPayload()
	{
		return this.payload;
	}
	
	public void
	setPayload( Object payload )
	{
		this.payload = payload;
	}
}
