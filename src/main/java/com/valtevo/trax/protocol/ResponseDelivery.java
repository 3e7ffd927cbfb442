/*
 * Holds one listener, key and response, and passes the key and response to the listener's
 * onResponse when run, so delivery happens on whichever thread runs the task.
 */
package com.valtevo.trax.protocol;

import com.valtevo.trax.message.AbstractResponse;
import com.valtevo.trax.message.ResponseListener;

/** task that hands one response to its listener
 * */
public final class
ResponseDelivery implements Runnable
{
	private ResponseListener listener;
	private String key;
	private AbstractResponse response;
	
	public
	ResponseDelivery( ResponseListener listener, String key, AbstractResponse response )
	{
		this.listener = listener;
		this.key = key;
		this.response = response;
	}
	
	public void
	run()
	{
		listener.onResponse( key, response );
	}
}
