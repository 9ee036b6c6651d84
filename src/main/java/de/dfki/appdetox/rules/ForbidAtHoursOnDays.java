package de.dfki.appdetox.rules;

import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A rule that blocks the referenced app on the selected weekdays from {@link #hh1}:{@link #mm1}
 * (inclusive) to {@link #hh2}:{@link #mm2} (exclusive).
 *
 * A window whose end is earlier than its start (e.g. 22:00 to 06:00) runs overnight. It belongs
 * to the weekday on which it starts: its part after midnight counts for the previous day. So with
 * only Friday selected, 22:00 to 06:00 forbids from Friday 22:00 to Saturday 06:00, and Friday
 * 00:00 to 06:00 stays free (that part would belong to Thursday). A window with equal start and
 * end is empty and never fires.
 */
public class ForbidAtHoursOnDays extends DetoxRule {

	// Start of the daily window
	public int hh1;
	public int mm1;

	// End of the daily window
	public int hh2;
	public int mm2;

	// Weekdays on which the window starts
	public boolean mo;
	public boolean tu;
	public boolean we;
	public boolean th;
	public boolean fr;
	public boolean sa;
	public boolean su;

	public ForbidAtHoursOnDays(int hh1, int mm1, int hh2, int mm2,
			boolean mo, boolean tu, boolean we, boolean th, boolean fr, boolean sa, boolean su) {
		this.hh1 = hh1;
		this.mm1 = mm1;
		this.hh2 = hh2;
		this.mm2 = mm2;

		this.mo = mo;
		this.tu = tu;
		this.we = we;
		this.th = th;
		this.fr = fr;
		this.sa = sa;
		this.su = su;
	}

	/**
	 * True while the current time lies within a window of a selected weekday.
	 */
	@Override
	public boolean fire(String packageName) {
		return packageName.equals(this.packageName) && getCurrentWindowEnd(Utils.getCurrentTime()) >= 0;
	}

	@Override
	public int getTypeIdResource() {
		return getRuleTypeIdResource();
	}

	public static int getRuleTypeIdResource() {
		return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_forbidathoursondays);
	}

	@Override
	public List<Pair<String, String>> getSpecificAttributes() {
		List<Pair<String, String>> specifcAttributes = new ArrayList<>();
		specifcAttributes.add(new Pair<>(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidondays),
				getAttributeDaysString(new boolean[]{mo, tu, we, th, fr, sa, su})));
		specifcAttributes.add(new Pair<>(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidathours),
				getAttributeFromHourToHourString(hh1, mm1, hh2, mm2)));
		return specifcAttributes;
	}

	/**
	 * Time until the window the current time lies in ends, e.g. 90 minutes at 04:30 for a
	 * 22:00 to 06:00 window. 0 when the rule does not forbid right now.
	 */
	public long getRemainingTimeInMs() {
		long now = Utils.getCurrentTime();
		long windowEnd = getCurrentWindowEnd(now);
		// Floored at 0 for the rare end time that a clock change puts before now.
		return windowEnd >= 0 ? Math.max(windowEnd - now, 0) : 0;
	}

	/**
	 * True if the window ends earlier in the day than it starts, i.e. runs past midnight. Equal
	 * start and end is an empty window, not an overnight one.
	 */
	public static boolean isOverNight(int fromHour, int fromMinute, int toHour, int toMinute) {
		return toHour * 60 + toMinute < fromHour * 60 + fromMinute;
	}

	/**
	 * Returns the selected weekdays as a comma-separated list of their names.
	 *
	 * @param days seven flags, Monday first, in the order of R.array.days_of_week_full
	 */
	public static String getAttributeDaysString(boolean[] days) {
		String[] dayNames = AppDetoxApplication.getStaticStringArrayResource(R.array.days_of_week_full);
		StringBuilder daysString = new StringBuilder();
		for (int i = 0; i < days.length && i < dayNames.length; i++) {
			if (days[i]) {
				if (daysString.length() > 0) {
					daysString.append(", ");
				}
				daysString.append(dayNames[i]);
			}
		}
		return daysString.toString();
	}

	/**
	 * Returns the window as text, e.g. "22:00 - 06:00".
	 */
	public static String getAttributeFromHourToHourString(int fromHour, int fromMinute, int toHour, int toMinute) {
		return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", fromHour, fromMinute, toHour, toMinute);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + hh1;
		result = 31 * result + mm1;
		result = 31 * result + hh2;
		result = 31 * result + mm2;
		result = 31 * result + (mo ? 1 : 0);
		result = 31 * result + (tu ? 1 : 0);
		result = 31 * result + (we ? 1 : 0);
		result = 31 * result + (th ? 1 : 0);
		result = 31 * result + (fr ? 1 : 0);
		result = 31 * result + (sa ? 1 : 0);
		result = 31 * result + (su ? 1 : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// The base-class fields must match as well as the window and the days.
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		ForbidAtHoursOnDays other = (ForbidAtHoursOnDays) obj;

		return hh1 == other.hh1 && mm1 == other.mm1 && hh2 == other.hh2 && mm2 == other.mm2
				&& mo == other.mo && tu == other.tu && we == other.we && th == other.th
				&& fr == other.fr && sa == other.sa && su == other.su;
	}

	/**
	 * Returns the end time (ms) of the window the given time lies in, or -1 if it lies in none.
	 */
	private long getCurrentWindowEnd(long time) {
		int start = hh1 * 60 + mm1;
		int end = hh2 * 60 + mm2;
		if (start == end) {
			return -1;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		if (!isOverNight(hh1, mm1, hh2, mm2)) {
			if (isForbiddenOnDay(dayOfWeek) && minuteOfDay >= start && minuteOfDay < end) {
				return getEndTime(calendar, 0);
			}
		} else {
			// Before midnight: the window started today and ends tomorrow.
			if (isForbiddenOnDay(dayOfWeek) && minuteOfDay >= start) {
				return getEndTime(calendar, 1);
			}
			// After midnight: the window started yesterday and ends today.
			int previousDayOfWeek = (dayOfWeek == Calendar.SUNDAY) ? Calendar.SATURDAY : dayOfWeek - 1;
			if (isForbiddenOnDay(previousDayOfWeek) && minuteOfDay < end) {
				return getEndTime(calendar, 0);
			}
		}
		return -1;
	}

	/**
	 * Returns hh2:mm2 on the day of the given calendar plus daysLater, in ms. The given calendar
	 * is not changed.
	 */
	private long getEndTime(Calendar day, int daysLater) {
		Calendar endTime = (Calendar) day.clone();
		CalendarUtils.setZeroTime(endTime);
		endTime.add(Calendar.DAY_OF_YEAR, daysLater);
		endTime.set(Calendar.HOUR_OF_DAY, hh2);
		endTime.set(Calendar.MINUTE, mm2);
		return endTime.getTimeInMillis();
	}

	/**
	 * @param dayOfWeek a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY = 1 to Calendar.SATURDAY = 7)
	 */
	private boolean isForbiddenOnDay(int dayOfWeek) {
		switch (dayOfWeek) {
			case Calendar.MONDAY:
				return mo;
			case Calendar.TUESDAY:
				return tu;
			case Calendar.WEDNESDAY:
				return we;
			case Calendar.THURSDAY:
				return th;
			case Calendar.FRIDAY:
				return fr;
			case Calendar.SATURDAY:
				return sa;
			case Calendar.SUNDAY:
				return su;
			default:
				return false;
		}
	}
}
