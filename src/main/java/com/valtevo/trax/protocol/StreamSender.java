package com.valtevo.trax.protocol;

import java.io.IOException;

/** a sender that can also provide the streams
 * of a peer.
 * */
public interface
StreamSender extends Sender
{
	/**
	 * Dispatcher calls this on its delegate directly, without queuing.
	 */
	public StreamPair
	getStreams( Peer peer ) throws IOException;
}
