/*
 * Holds the input and output stream of one peer, as returned by StreamSender.getStreams; both are
 * fixed at construction.
 */
package com.valtevo.trax.protocol;

import java.io.InputStream;
import java.io.OutputStream;

public final class
StreamPair
{
	private InputStream  input;
	private OutputStream output;
	
	public
	StreamPair( InputStream input, OutputStream output )
	{
		this.input = input;
		this.output = output;
	}
	
	public InputStream
	getInput()
	{
		return this.input;
	}
	
	public OutputStream
	getOutput()
	{
		return this.output;
	}
}
