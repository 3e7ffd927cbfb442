package com.valtevo.trax.message;

import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * a response that carries an array of position fixes.
 *

 */
public final class PositionsResponse extends AbstractTypedMessage {
	
	
	public PositionsResponse(PositionFix[] _positions) {
		positions = _positions;
	}

	public PositionsResponse() {
		
	}
	/**
	 * It extends AbstractTypedMessage, not AbstractResponse, so it has no acceptReply and cannot
	 * reach a ResponseListener.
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
	
	private PositionFix[] positions;

	/**
	 * @return positions Array
	 */
	public final PositionFix[] getPositions() {
		return positions;
	}
	
}
