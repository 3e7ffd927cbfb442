/*
 * Groups several envelopes into one message, written in the stream's alternate form; the array is
 * kept as passed, without copying.
 */
package com.valtevo.trax.protocol;

import java.io.IOException;

public final class
EnvelopeBatch implements Message
{
	private Envelope[] elements;
	
	public EnvelopeBatch()
	{

	}
	
	public EnvelopeBatch( Envelope[] elements )
	{
		this.elements = elements;
	}
	
	public void
	setElements( Envelope[] elements )
	{
		this.elements = elements;
	}
	
	public Envelope[]
	getElements()
	{
		return this.elements;
	}
	
	public void
	write( MessageStream out ) throws IOException
	{
		out.writeAlternate( this );
	}
}
