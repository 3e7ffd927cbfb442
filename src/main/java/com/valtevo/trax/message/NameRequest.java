package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * A message that carries a name.
 *

 */
public final class NameRequest extends AbstractResponse {
	/**
	 * @return the name request type
	 */
	public final byte getType() {
		// Type code 5. As an AbstractResponse, it can be delivered to a ResponseListener.
		return 5;
	}

	/**
	 * The message is serialized with the given stream
	 */
	public final void write(MessageStream ms) throws IOException {
		ms.write(this);
	}

	/**
	 * writes the reply through the alternate hook of the stream
	 */
	public final void acceptReply(MessageStream ms) throws IOException {
		// Replies use writeAlternate, while write uses the plain write hook.
		ms.writeAlternate(this);
		
	}
	private String name;

	
	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	
	/**
	 * @param name The name to set.
	 */
	public final void setName(String name) {
		this.name = name;
	}

}
