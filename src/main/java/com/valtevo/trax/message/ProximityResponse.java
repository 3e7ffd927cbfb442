/*
 * Response carrying an array of proximity events; unlike KnnResult and NameRequest, write goes
 * through the stream's alternate hook while acceptReply uses the plain write overload.
 */
package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

public final class ProximityResponse extends AbstractResponse {
	
	private ProximityEvent[] proximities;

	/**
	 * @return the proximity info type
	 */
	public final byte getType() {
		return 0;
	}

	public final void write(MessageStream msg) throws IOException {
		msg.writeAlternate(this);
		
	}

	
	public final void acceptReply(MessageStream ms) throws IOException {
		ms.write(this);
		
	}
	
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ProximityResponse: ");
		// Needs proximities set: a null array throws NullPointerException here, and each event is
		// rendered by its own toString, separated by commas.
		for(int inc = 0; inc < proximities.length; inc++) {
			if(inc > 0) {
				sb.append(", ");
			}
			ProximityEvent pe = proximities[inc];
			sb.append(pe);
		}
		return sb.toString();
	}
	/**
	 * @return Returns the proximities.
	 */
	public final ProximityEvent[] getProximities() {
		return proximities;
	}
	/**
	 * @param proximities The proximities to set.
	 */
	public final void setProximities(ProximityEvent[] proximities) {
		this.proximities = proximities;
	}
}
