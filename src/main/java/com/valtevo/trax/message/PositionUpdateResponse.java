package com.valtevo.trax.message;

import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * contains a position fix
 *
 */
public final class PositionUpdateResponse extends AbstractResponse {
	public PositionUpdateResponse(PositionFix _position) {
		position = _position;
	}
	
	public PositionUpdateResponse() {
	
	}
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
	 * lets the stream fill a new position fix and keeps it
	 */
	public final void acceptReply(MessageStream ms) throws IOException {
		// A fresh fix is filled by the stream and is stored only after writeAlternate returns. If
		// it throws IOException, the previous position stays.
		PositionFix pos_fix = new PositionFix();
		ms.writeAlternate(pos_fix);
		position = pos_fix;
	}
	
	private PositionFix position;

	
	/**
	 * @return Returns the position.
	 */
	public final PositionFix getPosition() {
		return position;
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PositionUpdateResponse").append(" for PU ").append(position);
		return sb.toString();
	}
}
