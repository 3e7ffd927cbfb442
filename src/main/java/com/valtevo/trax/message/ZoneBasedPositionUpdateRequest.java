package com.valtevo.trax.message;

import com.valtevo.trax.job.Job;
import com.valtevo.trax.job.ZoneJob;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
	a zone based position update request that carries a single ZoneJob.
*/
public final class ZoneBasedPositionUpdateRequest extends ZoneMessage {
	
	private ZoneJob job;
	
	public ZoneBasedPositionUpdateRequest(String id, String handleId, String mwt, ZoneJob job) {
		super(id, handleId, mwt);
		this.job = job;
	}
	/**
	 * default constructor
	 */
	public ZoneBasedPositionUpdateRequest() {
		
	}
	/**
	 * Type code 11 identifies this message. ZoneRequest uses 4.
	 */
	public final byte getType() {
		return 11;
	}
	/**
	 * returns the only  {@link ZoneJob} that will be served
	 */
	public final ZoneJob getJob() {
		return job;
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ZoneBasedPositionUpdateRequest").append(", id=").append(getFirstId())
		.append(", handleId=").append(getSecondId()).append(", MT=").append(getThirdId()).append(", job=").append(job);
		return sb.toString();	
	}
	/**
		The message is serialized with the given stream
	*/
	public final void write(MessageStream ms) throws IOException {
		// The stream calls back with the overload for this class, so no instanceof dispatch is
		// needed.
		ms.write(this);
	}
	
	/**
	 * Returns the same ZoneJob as getJob, seen as a Job.
	 */
	public final Job getTarget() {
		return job;
	}
}
