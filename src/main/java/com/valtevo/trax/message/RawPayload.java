package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**

A message that carries a raw byte array.

*/
public final class RawPayload implements com.valtevo.trax.protocol.Message {
	

	
	public final void write(MessageStream ms) throws IOException {
		// Serialized through writeAlternate. The payload array is stored and returned without
		// copying.
		ms.writeAlternate(this);
		
	}
	
	public final byte[] getPayload() {
		return payload;
	}

	
	/**
	 * @param payload
	 */
	public final void setPayload(byte[] payload) {
		this.payload = payload;
	}
	private byte[] payload;
}
