package com.valtevo.trax.message;

import com.valtevo.trax.job.Job;

/**
 * This is the base class for messages that use only zones.
 *
 */
public abstract class ZoneMessage extends ThreeIdMessage {
	/**
	 * Passes the id, the handle id and the third id up unchanged.
	 */
	public ZoneMessage(String _id, String _handleId, String mWT) {
		super(_id, _handleId, mWT);
	}
	/**
	 * for MessageStream reading
	 */
	public ZoneMessage() {
		
	}
	/**
	 * returns the job this message targets
	*/
	public abstract Job getTarget();
}
