package com.valtevo.trax.protocol;

/**
 * Peer operations; Dispatcher runs them asynchronously through a task queue.
 */
public interface
Sender
{
	void open( Peer peer );
	
	void close2( Peer peer );
	
	void send( byte[] payload, Peer peer );
	
	void sendTyped( byte type, byte[] payload, Peer peer );
}
