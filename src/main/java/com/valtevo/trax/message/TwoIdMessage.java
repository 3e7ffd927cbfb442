package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public abstract class TwoIdMessage implements Message {
	private String firstId;
	private String secondId;
	
	public TwoIdMessage(String _id, String _handleId) {
		this.firstId = _id;
		this.secondId = _handleId;
	}
	
	protected TwoIdMessage() {
		
	}
	/**
	 * @return the id
	 */
	public final String getFirstId() {
		return firstId;
	}

	
	/**
	 * @return the type code of the message
	 */
	public abstract byte getType();

	/**
	 * @return the handleId
	 */
	public final String getSecondId() {
		return secondId;
	}
	/**
		messages are considered equal if both ids are equal
	*/
	
	public boolean equals(Object o) {
		// Both ids must be non-null before comparing or hashing. Otherwise this throws.
		if(!hasIds()) {
			throw new RuntimeException("ids need to be set for that");
		}
		if(!(o instanceof TwoIdMessage)) {
			return false;
		}
		TwoIdMessage foreign = (TwoIdMessage)o;
		if((foreign.firstId.equals(firstId)) &&
			(foreign.secondId.equals(secondId)))
			return true;
		return false;
	}
public int hashCode() {
	if(!hasIds()) {
		throw new RuntimeException("ids need to be set for that");
	}
	// The hash is the product of the id hashes. For example, ids "a" and "b" give 97*98=9506.
	// Swapping the two ids gives the same hash.
	return firstId.hashCode()*secondId.hashCode();
}
	private boolean hasIds() {
		if((firstId == null) || (secondId == null)) {
			return false;
		}
		return true;
	}
	/**
		This must be overwritten to serialize the message. make sure to let the MessageStream call back to 
		and pass itself. 
		this way the Message does not need to instantiate any parsers.
		For each possible type there is a separate hook avoiding instanceof checks.
	
	*/
	
	public abstract void write(MessageStream ms) throws IOException;

}
