/*
 * Checks ForbidAtHoursOnDays.fire and getRemainingTimeInMs for windows inside one day and across
 * midnight. itIsNoon picks a default time-zone offset that puts local time near 12:00, so every
 * window can be given in whole hours around noon. restoreZone puts back the saved zone after each
 * test. rule builds a rule switched on for a single weekday, and dayBefore steps back one weekday.
 */
package de.dfki.appdetox.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForbidAtHoursOnDaysTest {
    private static final String APP = "com.example.app";
    private TimeZone savedZone;
    private int today;

    /** A time zone in which it is about noon now, so the windows below never touch midnight. */
    @Before
    public void itIsNoon() {
        savedZone = TimeZone.getDefault();
        // The minute of the UTC day now; for example, 930 at 15:30 UTC.
        long minuteOfUtcDay = (System.currentTimeMillis() / 60000) % (24 * 60);
        // At 15:30 UTC this is 720 - 930 = -210 minutes, so local time becomes 12:00 to the
        // minute; the offset always lies between -719 and 720.
        long offsetMinutes = 12 * 60 - minuteOfUtcDay;
        TimeZone.setDefault(new SimpleTimeZone((int) (offsetMinutes * 60000), "noon"));
        // Read after the zone change, so today is the local weekday at noon.
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private ForbidAtHoursOnDays rule(int fromHour, int toHour, int day) {
        // The minutes are always zero, so every window starts and ends on a whole hour.
        ForbidAtHoursOnDays rule = new ForbidAtHoursOnDays(fromHour, 0, toHour, 0,
                day == Calendar.MONDAY, day == Calendar.TUESDAY, day == Calendar.WEDNESDAY,
                day == Calendar.THURSDAY, day == Calendar.FRIDAY, day == Calendar.SATURDAY,
                day == Calendar.SUNDAY);
        rule.packageName = APP;
        return rule;
    }

    private static int dayBefore(int day) {
        // Calendar numbers the days from Sunday as 1 to Saturday as 7, so only Sunday wraps.
        return day == Calendar.SUNDAY ? Calendar.SATURDAY : day - 1;
    }

    @Test
    public void aWindowWithinTheDayFiresOnlyOnItsDayAndForItsApp() {
        // 11:00 to 13:00 today contains noon; each of the next three checks changes one thing: the
        // app, the day, or a window that starts after noon.
        assertTrue(rule(11, 13, today).fire(APP));
        assertFalse(rule(11, 13, today).fire("com.example.other"));
        assertFalse(rule(11, 13, dayBefore(today)).fire(APP));
        assertFalse(rule(13, 14, today).fire(APP));
        // About 60 minutes remain until 13:00; the delta of 1 covers the seconds already past
        // noon.
        assertEquals(60, rule(11, 13, today).getRemainingTimeInMs() / 60000, 1);
    }

    @Test
    public void aWindowAcrossMidnightBelongsToTheDayItStarts() {
        // 23:00 to 13:00: at noon the window began yesterday evening.
        assertTrue(rule(23, 13, dayBefore(today)).fire(APP));
        // The same window started today has not begun yet; it opens at 23:00.
        assertFalse(rule(23, 13, today).fire(APP));
        // 11:00 to 01:00: begun this morning, it ends after midnight.
        ForbidAtHoursOnDays overnight = rule(11, 1, today);
        assertTrue(overnight.fire(APP));
        // From noon to 01:00 is 13 hours, which is 780 minutes.
        assertEquals(13 * 60, overnight.getRemainingTimeInMs() / 60000, 1);
        // Started yesterday at 11:00, this window ended at 01:00 today.
        assertFalse(rule(11, 1, dayBefore(today)).fire(APP));
    }
}
