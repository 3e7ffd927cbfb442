/*
 * Adds a third id to TwoIdMessage without overriding equality, so equals and hashCode still use
 * only the first two ids.
 */
package com.valtevo.trax.message;

public abstract class ThreeIdMessage extends TwoIdMessage {
	public ThreeIdMessage(String _id, String _handleId, String mwt) {
		super(_id, _handleId);
		thirdId = mwt;
	}

	
	
	
	private String thirdId;

	
	/**
	 * @return Returns the third id.
	 */
	public final String getThirdId() {
		return thirdId;
	}

	protected ThreeIdMessage() {
		
	}
	
	
	
}
