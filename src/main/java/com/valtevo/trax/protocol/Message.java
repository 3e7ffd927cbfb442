package com.valtevo.trax.protocol;

import java.io.IOException;

/** something that writes itself to a message stream,
 * more like a packet than a JMS message.
 */
public interface
Message
{
	/**
	 * Implementations pass themselves to out.write or out.writeAlternate.
	 */
	public void
	write( MessageStream out ) throws IOException;
}
