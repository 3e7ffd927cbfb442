/*
 * Destination that Logger forwards each passing message to, optionally with a throwable.
 */
package com.valtevo.trax.logging;

public interface LogSink {
	public void log(String msg);
	public void log(String msg, Throwable t);
}
