package com.valtevo.trax.message;

/**
 * any individually typed Message
 */
public interface TypedMessage extends com.valtevo.trax.protocol.Message {
	/**
	 * Each implementation returns a fixed constant code.
	 */
	byte getType();
}
