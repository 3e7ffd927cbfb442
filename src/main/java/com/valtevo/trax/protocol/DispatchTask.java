/*
 * Carries one peer event from Dispatcher so it can run later on a task queue thread; run picks the
 * delegate call by operation code.
 */
package com.valtevo.trax.protocol;

/** task that runs one call on the delegate of a dispatcher
 * */
final class
DispatchTask implements Runnable
{
	private int operation;
	private Dispatcher dispatcher;
	private Peer peer;
	private byte[] payload;
	private byte channel;
	
	public
	DispatchTask( Dispatcher dispatcher, int operation, Peer peer, byte[] payload, byte channel )
	{
		this.dispatcher = dispatcher;
		this.peer = peer;
		this.payload = payload;
		this.operation = operation;
		this.channel = channel;
	}
	
	/**
	 * The delegate is looked up when the task runs, not when it is queued; channel matters only
	 * for operation 3, and unknown codes do nothing.
	 */
	public void
	run()
	{
		// operations: 0 disconnected, 1 connected, 2 frame received, 3 typed packet received
		switch( operation )
		{
			case 0:
				Dispatcher.delegateOf( dispatcher ).disconnected( peer );
			return;
			
			case 1:
				Dispatcher.delegateOf( dispatcher ).connected( peer );
			return;
			
			case 2:
				Dispatcher.delegateOf( dispatcher ).receive( payload, peer);
			return;
			
			case 3:
				Dispatcher.delegateOf( dispatcher ).receiveTyped( channel, payload, peer );
			break;
			
			default:
			break;
		}
	}
}
