package de.dfki.appdetox.utils;

import java.util.Calendar;

/**
 * Small helpers for day boundaries.
 */
public class CalendarUtils {

    /**
     * Sets the time of the given calendar to 0:00:00.000 of its day, in the calendar's own time
     * zone. The calendar is changed in place and also returned, so calls can be chained.
     *
     * @param calendar the calendar to change
     * @return the same calendar
     */
    public static Calendar setZeroTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns a new calendar set to the start (0:00) of today in the default time zone.
     *
     * @return today at midnight
     */
    public static Calendar todayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Utils.getCurrentTime());
        return setZeroTime(calendar);
    }
}
