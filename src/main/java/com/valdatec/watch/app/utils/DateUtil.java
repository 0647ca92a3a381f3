package com.valdatec.watch.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions in the phone's time zone; timestamps are in seconds.
 */
public class DateUtil {

    /**
     * Null when the text does not match the pattern.
     */
    public static Date str2Date(String str, String pattern) {
        try {
            // Trailing text after a matching start is ignored by the parser.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String date2StrFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The timestamp of 00:00:00 of the date's day.
     */
    public static int date2DayStartstamp(Date date) {
        // Seconds since the epoch fit the int up to 2147483647.
        return (int) (dayStart(date).getTimeInMillis() / 1000);
    }

    /**
     * Whole calendar days from start to end (negative when end is earlier).
     */
    public static int getIntervalDays(Date start, Date end) {
        long diff = dayStart(end).getTimeInMillis() - dayStart(start).getTimeInMillis();
        // Rounded because a day with a daylight saving change lasts 23 or 25 hours; 23 / 24 = 0.96
        // rounds to 1.
        return (int) Math.round(diff / (24 * 3600 * 1000.0));
    }

    /**
     * "HH:mm" of a timestamp.
     */
    public static String getHMFormat(int timestamp) {
        // 1000L makes the product a long, so the millisecond value does not overflow an int.
        return date2StrFormat(new Date(timestamp * 1000L), "HH:mm");
    }

    /**
     * Minutes as hours and minutes with the given units, e.g. 450 gives "7h30min".
     */
    public static String mins2MH(int mins, String hourUnit, String minUnit) {
        // 59 gives "0h59min"; negative input gives negative parts, -90 gives "-1h-30min".
        return mins / 60 + hourUnit + mins % 60 + minUnit;
    }

    /**
     * Midnight of the date's day in the phone's time zone.
     */
    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
