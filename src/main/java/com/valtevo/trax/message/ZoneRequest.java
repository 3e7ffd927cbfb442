package com.valtevo.trax.message;

import com.valtevo.trax.job.Job;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * a zone request that carries a {@link Job}.
 *
 */
public final class ZoneRequest extends ZoneMessage {
	private Job job;
	
	public ZoneRequest(String id, String handleId, String mwt, Job j) {
		super(id, handleId, mwt);
		job = j;
	}
	/**
	 * for MessageStream reading
	 */
	public ZoneRequest() {
		
	}
	/**
	 * @return returns the {@link Job}
	 */
	public final Job getJob() {
		return job;
	}

	/**
	 * Type code 4 is also returned by PositionUpdateResponse and PositionsResponse.
	 */
	public final byte getType() {
		return 4;
	}
	/**
		The message is serialized with the given stream
	*/
	public final void write(MessageStream ms) throws IOException {
		ms.write(this);
	}
	
	/**
		returns the job this request targets
	*/
	public final Job getTarget() {
		// Returns the same job as getJob.
		return job;
	}

}
