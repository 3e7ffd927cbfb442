package com.valtevo.trax.protocol;

/**
 * Peer events; Dispatcher runs them asynchronously through a task queue.
 */
public interface
Sender
{
	void disconnected( Peer peer );
	
	void connected( Peer peer );
	
	void receive( byte[] payload, Peer peer );
	
	void receiveTyped( byte type, byte[] payload, Peer peer );
}
