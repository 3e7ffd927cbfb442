package com.valtevo.trax.message;

/**
-This is used as a small status message.

*/
public final class StatusReport {

	
	public StatusReport() {
		
	}
	/**
	 * @param s the status
	 */
	public StatusReport(byte s) {
		status = s;
	}
	/**
	 * 
	 * @param _msg the message, status is set to 0
	 */
	public StatusReport(byte[] _msg) {
		// Building from message bytes always sets status 0.
		status = 0;
		msg = _msg;
	}

	
	
	private byte[] msg;
	private byte status;

	public final byte[] getMsg() {
		return msg;
	}



	public final byte getStatus() {
		return status;
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		// Bytes are decoded with the platform default charset. A null msg prints as "null".
		sb.append("status: ").append(status).append(", msg: ").append(msg == null ? null : new String(msg));
		return sb.toString();
	}



	
}
