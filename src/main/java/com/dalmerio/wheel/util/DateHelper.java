/*
 * Precomputes the labels and values behind a day/hour/minute wheel picker: labels for a run of
 * consecutive days starting today, hour labels 0 to 23, and minute labels stepped by a fixed
 * interval. Pickers read the label arrays for display and map a date back to wheel indices with
 * the getIndexFor methods. They rebuild a Date from the selected indices with
 * getDateFromComponents.
 */
package com.dalmerio.wheel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    private static final String[] formattedHours = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    private Locale locale;
    private final String[] formattedDays;
    private final Date[] days;
    private final String[] formattedMinutes;
    private final int[] minutes;
    private final int minuteInterval;

    public DateHelper(Locale locale, int days, int minuteInterval) {
        this.locale = locale;
        this.minuteInterval = minuteInterval;
        this.formattedDays = new String[days];
        this.days = new Date[days];
        // The minute slot count is 60 / minuteInterval; an interval of 5 gives 12 slots, 0 through
        // 55.
        this.minutes = new int[60 / minuteInterval];
        this.formattedMinutes = new String[minutes.length];


        Calendar cal = Calendar.getInstance(locale);
        DateFormat format = new SimpleDateFormat("MMM d", locale);

        // Each stored day keeps the time of day from construction; getDateFromComponents later
        // overrides hour and minute, but seconds and milliseconds stay those of construction.
        for (int i = 0; i < days; i++) {
            Date date = cal.getTime();
            formattedDays[i] = format.format(date);
            this.days[i] = date;
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (int i = 0; i < 60 / minuteInterval; i++) {
            int minute = i * minuteInterval;
            formattedMinutes[i] = String.valueOf(minute);
            this.minutes[i] = minute;
        }
    }

    public String[] getFormattedDays() {
        return formattedDays;
    }

    public String[] getHours() {
        return formattedHours;
    }

    public String[] getFormattedMinutes() {
        return formattedMinutes;
    }

    public int getIndexForMinute(int minute) {
        // Rounds up to the next slot: with interval 5, minute 12 gives 12/5 = 2, and since 2*5 =
        // 10 < 12 the result is 3. Minutes 56 to 59 give 12, one past the last slot: the next
        // hour's 0, which the picker carries into the hour.
        int i = minute / minuteInterval;
        if (i * minuteInterval < minute) {
            i++;
        }
        return i < 0 ? 0 : i;
    }

    public int getIndexForDay(Date date) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        // Matches by day of year and year, so time of day is ignored; returns -1 when the date is
        // outside the precomputed days.
        for (int i = 0; i < this.days.length; i++) {
            Date d = this.days[i];
            calendar.setTime(d);
            if (day == calendar.get(Calendar.DAY_OF_YEAR) && year == calendar.get(Calendar.YEAR)) {
                return i;
            }
        }
        return -1;
    }

    public String round(int minute) {
        // Label of the minute rounded up to the interval, e.g. 12 becomes "15", the same slot
        // getIndexForMinute picks; 56 to 59 become "60".
        int mins = minute / minuteInterval * minuteInterval;
        if (mins < minute) {
            mins += minuteInterval;
        }
        return "" + mins;
    }

    public Date getDateFromComponents(int dayIndex, int hourIndex, int minuteIndex) {
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(days[dayIndex]);
        cal.set(Calendar.HOUR_OF_DAY, hourIndex);
        cal.set(Calendar.MINUTE, minutes[minuteIndex]);
        return cal.getTime();
    }
}
