package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * base class for messages that are identified via a constant byte value.

 */
public abstract class AbstractTypedMessage implements TypedMessage {
	
	/**
	 * @return the static type code for a message instance
	 */
	public abstract byte getType();
	/**
		the message will be serialized with the given stream
	*/
	public abstract void write(MessageStream ms) throws IOException;

}
