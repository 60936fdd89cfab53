/*
 * Tells whether a date falls today, tomorrow or yesterday in the default time zone. All three
 * checks reuse one static calendar. getCalendar resets it to the current time before it is moved
 * to the given date, so no result depends on an earlier call.
 */
package com.valmelia.booking.lib.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtilities {

    private static GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Compares both year and day of year, so the same day number in a different year does not
     * count as today.
     */
    public static boolean isToday(final Date date) {
        GregorianCalendar calendarToday = getCalendar();

        int todayYear = calendarToday.get(Calendar.YEAR);
        int todayDay = calendarToday.get(Calendar.DAY_OF_YEAR);

        calendarToday.setTime(date);
        int currentYear = calendarToday.get(Calendar.YEAR);
        int currentDay = calendarToday.get(Calendar.DAY_OF_YEAR);

        return todayYear == currentYear && todayDay == currentDay;
    }

    public static boolean isYesterday(final Date date) {
        GregorianCalendar calendarToday = getCalendar();

        // Steps back one day, then truncates both now and the date to midnight and compares them.
        // At 23:00 now, a date at 01:00 on the previous day truncates to the same midnight and
        // matches.
        calendarToday.add(Calendar.DAY_OF_YEAR, -1);
        long time = getMidnightTime(calendarToday);

        calendarToday.setTime(date);
        long currentTime = getMidnightTime(calendarToday);

        return time == currentTime;
    }

    /**
     * Changes the passed calendar in place.
     */
    private static long getMidnightTime(GregorianCalendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static boolean isTomorrow(final Date date) {
        GregorianCalendar calendarToday = getCalendar();

        calendarToday.add(Calendar.DAY_OF_YEAR, 1);
        long time = getMidnightTime(calendarToday);

        calendarToday.setTime(date);
        long currentTime = getMidnightTime(calendarToday);

        return time == currentTime;
    }

    private static GregorianCalendar getCalendar() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }


}
