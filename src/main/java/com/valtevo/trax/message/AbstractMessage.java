package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**

Base class for messages for input and output.

*/
public abstract class AbstractMessage implements Message {

	
	/**
		the message will be serialized with the given stream
	*/
	public abstract void write(MessageStream ms) throws IOException;

}
