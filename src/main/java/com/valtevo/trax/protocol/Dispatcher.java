/*
 * Decouples peer events from their handler: each Sender call is wrapped in a DispatchTask and
 * queued on the TaskQueue, so the delegate runs later on the executor's threads, while getStreams
 * calls the delegate directly and synchronously.
 */
package com.valtevo.trax.protocol;

import com.valtevo.trax.exec.TaskQueue;

import java.io.IOException;

public final class
Dispatcher implements StreamSender
{
	private TaskQueue executor;
	/**
	 * Read only when a queued task runs, so it must be set before tasks are executed.
	 */
	private StreamSender delegate;
	
	public
	Dispatcher( TaskQueue executor )
	{
		this.executor = executor;
	}
	
	public StreamPair
	getStreams( Peer peer ) throws IOException
	{
		return delegate.getStreams( peer );
	}
	
	public void
	disconnected( Peer peer )
	{
		executor.execute( new DispatchTask( this, 0, peer, null, (byte)1 ) );
	}
	
	public void
	connected( Peer peer )
	{
		executor.execute( new DispatchTask( this, 1, peer, null, (byte)1 ) );
	}
	
	public void
	receive( byte[] payload, Peer peer )
	{
		executor.execute( new DispatchTask( this, 2, peer, payload, (byte)0 ) );
	}
	
	public void
	receiveTyped( byte channel, byte[] payload, Peer peer )
	{
		executor.execute( new DispatchTask( this, 3, peer, payload, channel ) );
	}
	
	public void
	setDelegate( StreamSender delegate )
	{
		this.delegate = delegate;
	}
	
	static StreamSender
	delegateOf( Dispatcher dispatcher )
	{
		return dispatcher.delegate;
	}
}
