package de.dfki.appdetox.rules;

import android.content.ContentValues;
import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An implementation of {@link DetoxRule} which allows usage of a specific app if the user made a certain
 * amount of steps within a specific period and for a specific duration, according to the parameters of this rule.
 * E.g. if you want 30 minutes of usage per 2500 steps. 
 * Internal structure:
 * 
 * We do not explicitly use day boundaries, but use the current day of year. Steps and usage time are 
 * only reset when the day of year differs from the stored one.
 *
 */
public class AllowUsagePerSteps extends DetoxRule {
	
	// Settings
	public long allowedUsageTime; // In milliseconds
	public long requiredUserSteps; // Number of steps per [time period] 

	// Current amount of usage time and steps user has made today
	public long consumedUsageTime; // In milliseconds
	public long steps;
	public int timeslotID; // A specific day of the year
	
	/**
	 * requiredUserSteps arrives as int and is widened to long.
	 */
	public AllowUsagePerSteps(long allowedUsageTime, int requiredUserSteps) {
		this.allowedUsageTime = allowedUsageTime;
		this.requiredUserSteps = requiredUserSteps;
		
		this.consumedUsageTime = 0;
		this.timeslotID = -1; // Default, as we don't know whether the user has initiated the access yet...
		this.steps = 0;
	}
	
	public AllowUsagePerSteps(long allowedUsageTime, int requiredUserSteps, long consumedUsageTime, long steps, int timeslotID) {
		this.allowedUsageTime = allowedUsageTime;
		this.consumedUsageTime = consumedUsageTime;
		this.requiredUserSteps = requiredUserSteps;
		this.steps = steps;
		
		this.timeslotID = timeslotID;
	}
	
	@Override
	public boolean fire(String appPackage) {
		// Earned time is allowedUsageTime * steps / requiredUserSteps. E.g. 1,800,000 ms per 2500
		// steps with 1000 steps earns 720,000 ms. The rule fires once consumed time reaches the
		// earned time, and at once with zero steps. requiredUserSteps must not be zero, or the
		// long division throws.
		if (!appPackage.equals(packageName)) {
			return false;
		}

		// Ensure that we have the correct values
		resetStepsAndTimeIfNeeded();
		
		// Check whether the usage time earned by the steps made is exceeded
		return (consumedUsageTime + 1) > (allowedUsageTime * steps) / requiredUserSteps; // +1 ms for overflow!
	}

	@Override
	public List<Pair<String,String>> getSpecificAttributes() {
		List<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();
		// Seconds left, e.g. (720000 - 120001) / 1000 = 599. This goes negative once consumed time
		// exceeds earned time. Stored values are used without a day check.
		String remainingTime = String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_steps_sec), 
						(((allowedUsageTime * steps) / requiredUserSteps) - (consumedUsageTime + 1)) / 1000); // 1 ms additional for overflow
		
		// Converted to seconds, as getAttributeUsagePerStepsString expects.
		attributes.add(new Pair<String, String>("settings", getAttributeUsagePerStepsString(allowedUsageTime / 1000, requiredUserSteps)));
		attributes.add(new Pair<String, String>(AppDetoxApplication.getStaticStringResource(R.string.rule_steps_stepsdone), "" + steps));
		attributes.add(new Pair<String, String>(AppDetoxApplication.getStaticStringResource(R.string.rule_steps_timeleft), remainingTime ));
		
		return attributes;
	}

	@Override
	public int getTypeIdResource() {
		return getRuleTypeIdResource();
	}
	
	/**
	 * Adds the amount of steps made by the user, stored in newSteps 
	 * @param newSteps
	 */
	public void addStepsMade(int newSteps) {
		// Make sure that we reset the values, if the current day has changed in the meantime
		resetStepsAndTimeIfNeeded();
		
		// The new total is persisted below even when the day has not changed.
		steps += newSteps;
		
		updateInDatabase();
	}
	
	/**
	 * Adds the stored usage time to the consumed usage time of this rule 
	 * @param usageTime - in milliseconds
	 */
	public void addUsageTime(String packageName, long usageTime) {
		// Resets before adding, so the time counts toward the current day.
		if (this.packageName.equals(packageName)) {
			// Check if we're still in the same timeslot
			resetStepsAndTimeIfNeeded();
			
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
		values.put("rule_allowusagepersteps_consumedtime", consumedUsageTime);
		values.put("rule_allowusagepertime_steps", steps);
		values.put("rule_allowusagepertime_timeslotid", timeslotID);
		
		// Sets selections
		SelectionBuilder builder = new SelectionBuilder(true);
		builder.where("rule_allowusagepersteps_consumedtime != ?", String.valueOf(consumedUsageTime));
		builder.where("rule_allowusagepertime_steps != ?", String.valueOf(steps));
		builder.where("rule_allowusagepertime_timeslotid != ?", String.valueOf(timeslotID));
		
		// Issues UPDATE query to change only this one rule in the Rules table.					
		AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.buildRuleUri(_id)),
				values,
				builder.getSelection(),
				builder.getSelectionArgs());
	}
	
	/**
	 * Resets the steps and consumed usage time if the day of year has changed since the last changes
	 */
	private void resetStepsAndTimeIfNeeded() {
		// DAY_OF_YEAR gives 1 to 366, so the same weekday a week later is a new day. The initial -1
		// never matches, so the first call resets and persists.
		int checkValue = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		
		if (checkValue != timeslotID) {
			// New day
			timeslotID = checkValue;
			consumedUsageTime = 0;
			steps = 0;

			updateInDatabase();
		}
	}
	
	/** Returns the id of this rule type **/
	public static int getRuleTypeIdResource() {
        return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_allowusagepersteps);
    }
	
	/**
	 * Returns a String representing the given needed steps per time given as format "{needed usage time} per {steps}"
	 * @param allowedUsageTime in seconds
	 * @param requiredUserSteps
	 * @return String representing the allowed usage time per required steps
	 */
	public static String getAttributeUsagePerStepsString(long allowedUsageTime, long requiredUserSteps) {
		return String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_steps_per_duration_descr), 
							allowedUsageTime, requiredUserSteps);
	}
}
