/*
 * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone into epoch milliseconds, throwing
 * ParseException on mismatch.
 */
package com.valdatec.watch.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeFormatUtil {

    public static long time2millisecond(String time) throws ParseException {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return simpleDateFormat.parse(time).getTime();
    }
}
