/*
 * A single shared wall-clock source in milliseconds, plus a marker that measures the time between
 * successive calls.
 */
package com.valmelia.booking.lib.utils;

public class ApplicationClock {

    /**
     * All durations are in milliseconds, matching getTime.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HALF_HOUR = 30 * MINUTE;
    public static final long HOUR = 60 * MINUTE;

    private static ApplicationClock clock = new ApplicationClock();

    public static ApplicationClock getInstance() {
        return clock;
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    public ProfilerMarker createMarker() {
        return new ProfilerMarker();
    }

    public static class ProfilerMarker {

        private long mark;

        private ProfilerMarker() {
            mark = System.currentTimeMillis();
        }

        /**
         * Returns the milliseconds since the previous mark, or since creation, then restarts from
         * now. Created at 1000 and called at 1500, it returns 500; the next call measures from
         * 1500.
         */
        public long mark() {
            long lastMark = mark;
            mark = System.currentTimeMillis();
            return mark - lastMark;
        }

        /**
         * This is the timestamp of the last mark, not an elapsed duration.
         */
        public long getLastMark() {
            return mark;
        }

    }

}
