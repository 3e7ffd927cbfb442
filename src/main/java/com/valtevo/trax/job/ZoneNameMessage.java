/*
 * Message pairing a kind byte with a zone name; write sends it in the stream's alternate form
 * rather than the plain write.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.protocol.Message;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public final class
ZoneNameMessage implements Message
{
	private byte kind;
	private String name;
	
	public void
	write( MessageStream out ) throws IOException
	{
		out.writeAlternate( this );
	}
	
	public byte
	getKind()
	{
		return this.kind;
	}
	
	public void
	setKind( byte kind )
	{
		this.kind = kind;
	}
	
	public String
	getName()
	{
		return this.name;
	}
	
	public void
	setName( String name )
	{
		this.name = name;
	}
}
