package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
 * Implements the core protocol Message directly, so it has no type code.
 */
public final class ProximityEvent implements com.valtevo.trax.protocol.Message {

	private int distance;
	
	private byte event;
	
	private String mt1;
	
	private String mt2;
	/**
	 * will be calling back an appropriate 
	 * overload of the MessageStream
	 */
	public final void write(MessageStream ms) throws IOException {
		// The stream picks the overload for ProximityEvent.
		ms.write(this);
	}

	
	/**
	 * @return Returns the distance.
	 */
	public final int getDistance() {
		return distance;
	}

	
	/**
	 * @param distance The distance to set.
	 */
	public final void setDistance(int distance) {
		this.distance = distance;
	}

	
	/**
	 * @return Returns the event.
	 */
	public final byte getEvent() {
		return event;
	}

	
	/**
	 * @param event The event to set.
	 */
	public final void setEvent(byte event) {
		this.event = event;
	}
	
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		// super.toString is Object's, so the class name and hash code come before the fields.
		sb.append(super.toString()).append(", event= ").append(event).append(", distance=").append(distance)
		.append(", MT1=").append(mt1).append(", MT2=").append(mt2);
		return sb.toString();
	}


	
	/**
	 * @return Returns the mt1.
	 */
	public final String getMt1() {
		return mt1;
	}


	
	/**
	 * @param mt1 The mt1 to set.
	 */
	public final void setMt1(String mt1) {
		this.mt1 = mt1;
	}


	
	/**
	 * @return Returns the mt2.
	 */
	public final String getMt2() {
		return mt2;
	}


	/**
	 * @param mt2 The mt2 to set.
	 */
	public final void setMt2(String mt2) {
		this.mt2 = mt2;
	}
	
	
	
	
}
