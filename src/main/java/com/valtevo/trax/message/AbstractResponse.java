package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * superclass for all messages that act as responses, delivered to a
 * {@link ResponseListener}
 *

 */
public abstract class AbstractResponse  implements TypedMessage {

	/**
	 * writes the reply to the given stream
	 * @param ms the stream to write to
	 */
	public abstract void acceptReply(MessageStream ms) throws IOException;
	
	
	/**
	 * the type of the response
	 */
	public abstract byte getType();
	/**
	 * the message will be serialized with the given stream
	 */
	public abstract void write(MessageStream ms) throws IOException;
	

}
