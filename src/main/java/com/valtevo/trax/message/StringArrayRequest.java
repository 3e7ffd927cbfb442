package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
A request that carries an array of strings.
	
*/ 

public final class StringArrayRequest extends StringArrayMessage {
	public StringArrayRequest(String[] mts) {
		super(mts);
	}
	
	/**
	 * Leaves the array null until it is set elsewhere.
	 */
	public StringArrayRequest() {
		super();
	}
	public final void write (MessageStream ms) throws IOException {
		ms.write(this);
	}

}
