/*
 * Writes timestamped lines to standard output while the static enabled flag is set. Callers often
 * test enabled themselves before building a message. The timestamp shares one calendar under a
 * lock.
 */
package com.valvonex.core;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class Log {

	/**
	 * Public and checked directly by other classes to skip building log messages when logging is
	 * off.
	 */
	public static boolean enabled = false;

	static private boolean ready = false;
	static private LogSink sink = null;

	static private GregorianCalendar calendar = new GregorianCalendar();
	
	public static void setEnabled(boolean enabled) {
		Log.enabled = enabled;
	}
	
	public static void discard(String msg) {
		
	}
	
	public static void log(String string) {
		if (Log.enabled) {
			System.out.println(timestamp() + " - " + string);
		}
	}
		
	private static void setSink(LogSink theSink) {
		Log.sink = theSink;
	}
	
	private static String timestamp() {
		
		// The calendar is shared and changed by setTime, so concurrent callers are serialized on
		// it.
		synchronized (Log.calendar) {
			
			Log.calendar.setTime(new Date());
			
			// HOUR is the 12-hour field and no part is zero-padded, so a time prints like
			// 3:5:7.42.
			return
				Log.calendar.get(Calendar.HOUR) + ":"
				+ Log.calendar.get(Calendar.MINUTE) + ":"
				+ Log.calendar.get(Calendar.SECOND) + "."
				+ Log.calendar.get(Calendar.MILLISECOND);
		}
	}
}
