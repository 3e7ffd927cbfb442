package com.valtevo.trax.logging;

import java.util.Date;

/**
	not synchronized internally as this is a trivial implementation

*/

public final class ConsoleLogger implements LogSink{

	/**
		builds the line then prints to console with System.out.println
	*/	
	public final void log(String msg) {
		// Each line starts with the current time as Date.toString renders it, then ": " and the
		// message.
		Date when = new Date();
		StringBuffer sb = new StringBuffer().append(when).append(": ").append(msg);
		System.out.println(sb.toString());
	}
	
	/**
		prints the stack trace to console after building the first line and
		adding an exception marker to it.
	*/
	
	public final void log(String msg, Throwable t) {
		Date when = new Date();
		StringBuffer sb = new StringBuffer().append(when).append(": ").append(msg).append(", exception: ");
		System.out.println(sb.toString());
		// The header line goes to System.out but printStackTrace writes to System.err, so the two
		// may interleave.
		t.printStackTrace();
		
	}
	
	
}
