/*
 * Supplies timestamps for payment failures. A new formatter is built on each call because
 * SimpleDateFormat is not thread-safe, and the US locale keeps the digits ASCII.
 */
package com.qualevia.tapngosdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatUtils {
    /** The current time as yyyyMMddHHmmss in UTC. */
    public static String getCurrentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
