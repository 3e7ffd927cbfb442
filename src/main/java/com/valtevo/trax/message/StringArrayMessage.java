package com.valtevo.trax.message;

/**

Messages that consist of an array of strings for conveying whatever sort of data.

*/
public abstract class StringArrayMessage extends AbstractMessage {
	
	private String[] arr;

	
	public StringArrayMessage(String[] mts) {
		// Stores the caller's array itself, not a copy.
		this.arr = mts;
	}
	
	protected StringArrayMessage() {
		
	}
	
	
	/**
	 * the payload
	 * @return the string array
	 */
	public final String[] getStrings() {
		return arr;
	}
		
	
		
	
}
