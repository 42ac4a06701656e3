/*
 * Writes timestamped debug lines to standard output while debugging is switched on at runtime;
 * logIgnored drops its message.
 */
package com.valvonex.libndy;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DebugLog {
    public static boolean debugEnabled = false;
    public final static boolean traceEnabled = false;

    static LogListener listener;

    public static void setDebugEnabled(boolean debugEnabled) {
        DebugLog.debugEnabled = debugEnabled;
    }

    public static void log(String s) {
        if (debugEnabled) {
            // The stamp uses the 12-hour field and unpadded values, so 2:05:09.007 PM prints as
            // 2:5:9.7.
            String txt = timestamp() + " - " + s;
            System.out.println(txt);
        }
    }

    public static void logIgnored(String s) {
    }

    private static void setListener(LogListener l) {
        listener = l;
    }

    static GregorianCalendar calendar = new GregorianCalendar();

    private static String timestamp() {
        // The shared calendar is locked because setTime and the field reads must not interleave
        // across threads.
        synchronized (calendar) {
            Date d = new Date();
            calendar.setTime(d);
            return "" + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND);
        }
    }
}
