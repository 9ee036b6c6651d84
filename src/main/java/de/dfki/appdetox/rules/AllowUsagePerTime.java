package de.dfki.appdetox.rules;

import android.content.ContentValues;
import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An implementation of {@link DetoxRule} which allows app usage if the total usage time
 * within the specified time period (e.g. a day) has not been exceeded yet. 
 *
 */
public class AllowUsagePerTime extends DetoxRule {
	
	// Settings
	public long allowedUsageTime;
	public int timeslotType;

	// Current amount of usage time
	public long consumedUsageTime;
	public int timeslotID; // Identifies the current timeslot
	
	public AllowUsagePerTime(long allowedUsageTime, int timeslotType) {
		this.allowedUsageTime = allowedUsageTime;
		this.timeslotType = timeslotType;
		
		this.timeslotID = -1; // Default, as we don't know whether the user has initiated the access yet...
		this.consumedUsageTime = 0;
	}
	
	/**
	 * consumedUsageTime arrives as int, so restored values are limited to the int range of
	 * milliseconds.
	 */
	public AllowUsagePerTime(long allowedUsageTime, int timeslotType, int timeslotID, int consumedUsageTime) {
		this.allowedUsageTime = allowedUsageTime;
		this.timeslotType = timeslotType;
		this.timeslotID = timeslotID;
		this.consumedUsageTime = consumedUsageTime;
	}
	
	@Override
	public boolean fire(String appPackage) {
		// Only checks the stored total; usage time is added through addUsageTime. Fires only when
		// consumed time is strictly greater, so reaching the limit exactly still passes.
		if (!appPackage.equals(packageName)) {
			return false;
		}
		
		// Check if we're still in the same timeslot
		resetTimeIfNeeded();
		
		// Check whether the allowed amount of time is exceeded
		return consumedUsageTime > allowedUsageTime;
	}

	@Override
	public List<Pair<String,String>> getSpecificAttributes() {
		List<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();
		attributes.add(new Pair<String, String>(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_allowusagepertime),
								getAttributeUsagePerTimeString(allowedUsageTime, timeslotType)));
		
		return attributes;
	}

	@Override
	public int getTypeIdResource() {
		return getRuleTypeIdResource();
	}
	
	/**
	 * Checks whether the current timeslot differs from the stored timeslot, and if so, resets the consumed time to 0
	 */
	private void resetTimeIfNeeded() {
		// -2 for an unknown timeslotType. Once the first reset stores it, no later call finds a
		// new timeslot.
		int currentTimeslotID = -2; // Invalid
		
		switch (timeslotType) {
		case TimeslotType.TIMESLOT_TYPE_MINUTE:
			// E.g. 14:05 gives 1405. The same minute on another day gives the same ID.
			currentTimeslotID = 100 * Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			currentTimeslotID += Calendar.getInstance().get(Calendar.MINUTE);
			break;
		case TimeslotType.TIMESLOT_TYPE_HOUR:
			// Tuesday 09:00 gives 3009: DAY_OF_WEEK (1 to 7) times 1000 plus HOUR_OF_DAY.
			currentTimeslotID = 1000 * Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			currentTimeslotID += Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			break;
		case TimeslotType.TIMESLOT_TYPE_DAY:
			currentTimeslotID = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			break;
		case TimeslotType.TIMESLOT_TYPE_WEEK:
			// WEEK_OF_YEAR depends on the default locale's first day of the week and minimal days
			// in the first week.
			currentTimeslotID = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			break;
		}
		
		// The initial -1 never matches, so the first check resets to zero and persists. When the
		// slot is unchanged, nothing is written here.
		if (currentTimeslotID != timeslotID) {
			// New timeslot
			timeslotID = currentTimeslotID;
			consumedUsageTime = 0;
			updateInDatabase();
		}
	}
	
	/**
	 * Adds the stored usage time to the consumed usage time of this rule 
	 * @param usageTime - in milliseconds
	 */
	public void addUsageTime(String packageName, long usageTime) {
		if (this.packageName.equals(packageName)) {
			System.out.println("ADD USAGE TIME");
			
			// Check if we're still in the same timeslot
			resetTimeIfNeeded();
			
			// Added after the reset, so time is never credited to a timeslot that has already
			// ended.
			consumedUsageTime += usageTime;
			
			updateInDatabase();
		}
	}
	
	/**
	 * Updates important rule values in the database
	 */
	private void updateInDatabase() {			
		// Creates a new values map of columns to values
		ContentValues values = new ContentValues();
		values.put("rule_allowusagepertime_consumedtime", consumedUsageTime);
		values.put("rule_allowusagepertime_timeslotid", timeslotID);
		
		// Sets selections
		SelectionBuilder builder = new SelectionBuilder(true);
		builder.where("rule_allowusagepertime_consumedtime != ?", String.valueOf(consumedUsageTime));
		builder.where("rule_allowusagepertime_timeslotid != ?", String.valueOf(timeslotID));
		
		// Issues UPDATE query to change only this one rule in the Rules table.					
		AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.buildRuleUri(_id)),
				values,
				builder.getSelection(),
				builder.getSelectionArgs());
	}
	
	
	/** Returns the id of this rule type **/
	public static int getRuleTypeIdResource() {
        return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_allowusagepertime);
    }
	
	/**
	 * Gets the minutes amount in the given integer value (between 0 and 59)
	 * @param usageTime in milliseconds
	 * @return minutes of usage time
	 */
	public static int getUsageTimeMinutesPart(long usageTime) {
		// E.g. 5,400,000 ms is 90 minutes, giving 30.
		return (int) ((usageTime / 60000L) % 60); // "/60000L": Number of milliseconds in a minute
	}
	
	/**
	 * Gets the hours amount in the given integer value
	 * @param usageTime in milliseconds
	 * @return hours of usage time
	 */
	public static int getUsageTimeHoursPart(long usageTime) {
		// E.g. 5,400,000 ms gives 1; the remaining minutes are dropped.
		return (int) (usageTime / 3600000L); // "/3600000L": Number of milliseconds in an hour
	}
	
	/**
	 * Returns a String representing the given time given as format "{time} per {timeslot}"
	 * @param allowedDuration in milliseconds
	 * @param timeslotType 
	 * @return String representing the given time and timeslot. E.g. "1 hour 30 minutes per day"
	 */
	public static String getAttributeUsagePerTimeString(long allowedDuration, int timeslotType) {
		return UIUtils.getHoursMinutesString(allowedDuration) + " " + AppDetoxApplication.getStaticStringResource(R.string.rule_per_timeslot) 
						+ " " + AppDetoxApplication.getStaticStringResource(TimeslotType.getTimeslotStringResourceId(timeslotType));
	}
	
	/**
	 * Returns a String representing the remaining usage time. E.g. "(2 hours remaining today)"
	 * @return String representing the remaining usage time. E.g. "(2 hours remaining today)"
	 */
	public static String getRemainingTimeString(AllowUsagePerTime rule) {
		// Negative when consumed time exceeds the allowance, which selects the no-remaining
		// message.
		return getRemainingTimeString(rule.allowedUsageTime - rule.consumedUsageTime, rule.timeslotType);
	}
	
	/**
	 * Returns a String representing the remaining time. E.g. "(2 hours remaining today)"
	 * @param remainingTime in milliseconds
	 * @param timeslotType
	 * @return String representing the remaining usage time. E.g. "(2 hours remaining today)"
	 */
	public static String getRemainingTimeString(long remainingTime, int timeslotType) {
		if (remainingTime <= 0) {
			return String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_no_remaining_time_message), 
							AppDetoxApplication.getStaticStringResource(TimeslotType.getForThisTimeslotStringResourceId(timeslotType)));
		} else {
			return String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_remaining_message), 
							UIUtils.getHoursMinutesString(remainingTime), 
							AppDetoxApplication.getStaticStringResource(TimeslotType.getForThisTimeslotStringResourceId(timeslotType)));
		}
	}
	
	/**
	 * Calculate usage time in milliseconds from the given hours and minutes
	 * @param hours
	 * @param minutes
	 * @return usage time in milliseconds
	 */
	public static long calculateUsageTime(int hours, int minutes) {
		// The long literals make both products long. E.g. 1 hour 30 minutes gives 5,400,000.
		return hours * 3600000L + minutes * 60000L;
	}
}
