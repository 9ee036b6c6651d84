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
 * An implementation of {@link DetoxRule} which allows app usage if the number of accesses 
 * within the specified time period (e.g. a day) has not been exceeded yet. 
 *
 */
public class AllowLaunchesPerTime extends DetoxRule {
	
	// Settings
	public int allowedNumberOfLaunches;
	public int timeslotType;
	
	public int timeslotID; // Identifies the current timeslot
	public int launchesSoFar;
	
	// Extra information
	public int mode;
	public static final int APPLICATION_MODE = 1;
	public static final int NOTIFICATION_MODE = 2;
	public static final int NO_MODE = 0;
	
	public AllowLaunchesPerTime(int allowedNumberOfLaunches, int timeslotType) {
		mode = NO_MODE;
		this.allowedNumberOfLaunches = allowedNumberOfLaunches;
		this.timeslotType = timeslotType;
		
		this.timeslotID = -1; // Default, as we don't know whether the user has initiated the access yet...
		// -1 never equals a computed ID, so the first fire always starts a fresh timeslot with
		// zero launches.
		this.launchesSoFar = 0;
	}

    /**
     * Restores a rule with its persisted timeslot and count. mode starts as NO_MODE and must be
     * set again for notification rules.
     */
    public AllowLaunchesPerTime(int allowedNumberOfLaunches, int timeslotType, int timeslotID, int launchesSoFar) {
		mode = NO_MODE;
        this.allowedNumberOfLaunches = allowedNumberOfLaunches;
        this.timeslotType = timeslotType;
        this.timeslotID = timeslotID;
        this.launchesSoFar = launchesSoFar;
    }
	
	/**
	 * Sets the mode, an integer value. It decides which table the rule values are stored in; 
	 * with any other value than the int constants defined in this class, nothing is stored.
	 * @param mode - one of the int constants NO_MODE, APPLICATION_MODE and NOTIFICATION_MODE 
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	@Override
	public boolean fire(String appPackage) {
		if (!appPackage.equals(packageName)) {
			return false;
		}

		// Stays -2 for an unknown timeslotType. The first fire then stores -2, and later calls
		// never see a new timeslot.
		int currentTimeslotID = -2; // Invalid
		
		switch (timeslotType) {
		case TimeslotType.TIMESLOT_TYPE_MINUTE:
			// E.g. 14:05 gives 1405. The ID only names the minute within a day, so the same minute
			// on another day gives the same ID.
			currentTimeslotID = 100 * Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			currentTimeslotID += Calendar.getInstance().get(Calendar.MINUTE);
			break;
		case TimeslotType.TIMESLOT_TYPE_HOUR:
			// DAY_OF_WEEK runs 1 to 7 and HOUR_OF_DAY 0 to 23, so Tuesday 09:00 gives 3009.
			currentTimeslotID = 1000 * Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			currentTimeslotID += Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			break;
		case TimeslotType.TIMESLOT_TYPE_DAY:
			// Values 1 to 366, so the same weekday a week later is a new timeslot.
			currentTimeslotID = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			break;
		case TimeslotType.TIMESLOT_TYPE_WEEK:
			currentTimeslotID = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			break;
		}
		
		if (currentTimeslotID != timeslotID) {
			// New timeslot
			timeslotID = currentTimeslotID;
			launchesSoFar = 0;
		}
		
		// Incremented and persisted on every call for this package, including calls that end up
		// firing.
		launchesSoFar++;
		updateInDatabase();
		
		// The launch is counted before the comparison. With allowedNumberOfLaunches = 3, the first
		// three launches in a timeslot pass and the fourth returns true. Launches that fire are
		// counted too.
		return launchesSoFar > allowedNumberOfLaunches;
	}

	@Override
	public List<Pair<String, String>> getSpecificAttributes() {
		List<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();
		attributes.add(new Pair<String, String>(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_allowlaunchespertime),
							getAttributeLaunchesPerTimeString(allowedNumberOfLaunches, timeslotType)));
		
		return attributes;
	}

	@Override
	public int getTypeIdResource() {
		return getRuleTypeIdResource();
	}
	
	/**
	 * Updates important rule values in the database
	 */
	private void updateInDatabase() {
		// Creates a new values map of columns to values
		ContentValues values = new ContentValues();
		values.put("rule_allowlaunchespertime_launchessofar", launchesSoFar);
		values.put("rule_allowlaunchespertime_timeslotid", timeslotID);
		
		// Sets selections
		SelectionBuilder builder = new SelectionBuilder(true);
		builder.where("rule_allowlaunchespertime_launchessofar != ?", String.valueOf(launchesSoFar));
		builder.where("rule_allowlaunchespertime_timeslotid != ?", String.valueOf(timeslotID));
		
		// Issues UPDATE query to change only this one rule in the Rules table.
		if (mode == NO_MODE || mode == APPLICATION_MODE) {
			// NO_MODE and APPLICATION_MODE both write to the Rules table; any other mode writes
			// nothing.
			AppDetoxApplication.getStaticContentResolver().update(
					AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.buildRuleUri(_id)),
					values,
					builder.getSelection(),
					builder.getSelectionArgs());
		} else if (mode == NOTIFICATION_MODE) {
			// Issues UPDATE query to change only this one rule in the NotificationRules table.
			AppDetoxApplication.getStaticContentResolver().update(
					AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.NotificationRules.buildRuleUri(_id)),
					values,
					builder.getSelection(),
					builder.getSelectionArgs());
		}
	}
	
	/** Returns the id of this rule type **/
	public static int getRuleTypeIdResource() {
        return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_allowlaunchespertime);
    }
	
	/**
	 * Returns a String representation of the time for the defined attributes allowedLaunches and timeslotType. 
	 * E.g. "5 times per hour"
	 * @param allowedLaunches
	 * @param timeslotType
	 * @return String representation of the time for the defined attributes allowedLaunches and timeslotType.
	 */
	public static String getAttributeLaunchesPerTimeString(int allowedLaunches, int timeslotType) {
		return allowedLaunches + " " + AppDetoxApplication.getStaticStringResource(R.string.rule_per_timeslot) 
						+ " " + AppDetoxApplication.getStaticStringResource(TimeslotType.getTimeslotStringResourceId(timeslotType));
	}

	/**
	 * Returns a String representing the remaining number of launches in this rule. 
	 * E.g. "(5 launches remaining this hour)".
	 * @return String representing the remaining number of launches in this rule. E.g. "(5 launches remaining this hour)".
	 */
	public static String getRemainingLaunchesString(AllowLaunchesPerTime rule) {
		// Uses the stored count without checking the current timeslot. E.g. 5 allowed and 2 used
		// gives 3. A result of 0 or less selects the no-remaining message.
		int remainingLaunches = (rule.allowedNumberOfLaunches - rule.launchesSoFar);
		if (remainingLaunches <= 0) {
			return String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_no_remaining_launches_message), 
							AppDetoxApplication.getStaticStringResource(TimeslotType.getForThisTimeslotStringResourceId(rule.timeslotType)));
		} else {
			// remainingLaunches both picks the plural form and fills in its number.
			String launches = AppDetoxApplication.getStaticResources().getQuantityString(
					R.plurals.app_launches, 
					remainingLaunches,
					remainingLaunches);
			return String.format(AppDetoxApplication.getStaticStringResource(R.string.rule_remaining_message), 
									launches,
									AppDetoxApplication.getStaticStringResource(TimeslotType.getForThisTimeslotStringResourceId(rule.timeslotType)));
		}
	}

}
