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
	 * The delegate is read when the task runs, not when it is queued.
	 */
	public void
	run()
	{
		// operations: 0 open, 1 close, 2 send, 3 typed send
		switch( operation )
		{
			case 0:
				Dispatcher.delegateOf( dispatcher ).open( peer );
			return;
			
			case 1:
				Dispatcher.delegateOf( dispatcher ).close2( peer );
			return;
			
			case 2:
				Dispatcher.delegateOf( dispatcher ).send( payload, peer);
			return;
			
			case 3:
				Dispatcher.delegateOf( dispatcher ).sendTyped( channel, payload, peer );
			break;
			
			// Unknown operation codes are ignored.
			default:
			break;
		}
	}
}
