package com.valtevo.trax.message;

/**

Listener for incoming responses

*/
public interface ResponseListener {
	/**
	 * invoked for an incoming response
	 * @param forMt - the id the response belongs to
	 * @param msg - the message
	 */
	public void onResponse(String forMt, AbstractResponse msg);
}
