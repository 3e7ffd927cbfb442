/*
 * Static level filter over one shared sink, a ConsoleLogger by default; a null sink silently drops
 * everything.
 */
package com.valtevo.trax.logging;

public final class Logger {
	private static int level = 5;
	private static LogSink sink = new ConsoleLogger();
	
	public static void setSink(LogSink theSink) {
		sink = theSink;
	}
	
	public static final void setLevel(int theLevel) {
		level = theLevel;
	}
	
	public static void logAt(int lvl, String msg) {
		if(lvl >= level) {
			if(sink != null){
				sink.log(msg);
			}
		}
	}
	public static void log(String msg, Throwable t) {
		// Exceptions count as level 6, so they pass whenever the threshold is at most 6.
		if(6 >= level) {
			if(sink != null){
				sink.log(msg, t);
			}
		}
	}
	
}
