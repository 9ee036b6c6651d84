package de.dfki.appdetox.rules;

import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.logging.StepsCountEventListener;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.HashSet;
import java.util.List;

/**
 * Abstract class which provides a common interface for all Detox rules. 
 * 
 *
 */
public abstract class DetoxRule {
	public Long _id; // Never set by us! Only by the database.
	
	public long deleted;
	
	public int appGone; // Shows whether app protected by this rule exists on the phone 

	public String packageName;
	public String appName;
	
	public int active; // Shows if the rule is active, i.e. 1 = rule is active, 0 = rule is paused
	
	/**
	 * New rules start active, not deleted and with their app present.
	 */
	public DetoxRule() {		
		deleted = 0;
		appGone = 0;
		active = 1;
		
		packageName = "";
		appName = "";
		
		// Each instance gets its own creation time, and created takes part in equals. Two newly
		// built rules are therefore equal only if created at the same time.
		created = Utils.getCurrentTime();
	}
    
    public static class TimeslotType {
        /**
         * The subclasses' timeslot switches handle only these four values.
         */
        public static final int TIMESLOT_TYPE_MINUTE = 0;
        public static final int TIMESLOT_TYPE_HOUR = 1;
        public static final int TIMESLOT_TYPE_DAY = 2;
        public static final int TIMESLOT_TYPE_WEEK = 3;

        /**
         * Returns -1 for an unknown type, which is not a string resource ID.
         */
        public static int getTimeslotStringResourceId(int timeslotType) {
        	switch (timeslotType) {
			case TIMESLOT_TYPE_MINUTE:
				return R.string.rule_timeslot_minute;
			case TIMESLOT_TYPE_HOUR:
				return R.string.rule_timeslot_hour;
			case TIMESLOT_TYPE_DAY:
				return R.string.rule_timeslot_day;
			case TIMESLOT_TYPE_WEEK:
				return R.string.rule_timeslot_week;
			default:
				return -1;
			}
        }
        
        public static int getForThisTimeslotStringResourceId(int timeslotType) {
        	switch (timeslotType) {
			case TIMESLOT_TYPE_MINUTE:
				return R.string.rule_timeslot_for_this_minute;
			case TIMESLOT_TYPE_HOUR:
				return R.string.rule_timeslot_for_this_hour;
			case TIMESLOT_TYPE_DAY:
				return R.string.rule_timeslot_for_this_day;
			case TIMESLOT_TYPE_WEEK:
				return R.string.rule_timeslot_for_this_week;
			default:
				return -1;
			}
        }
    }
    
    public static int[] getAvailableRulesTypeIdResources() {
    	int[] orderIndices = AppDetoxApplication.getStaticResources().getIntArray(R.array.rule_order_to_rule_type_id_mapping);
		
    	HashSet<Integer> rulesToSkip = new HashSet<Integer>();
    	
    	// Don't show step-based rules if there is no step counter on the device
    	if (!StepsCountEventListener.isStepCounterAvailable()) {
    		rulesToSkip.add(AllowUsagePerSteps.getRuleTypeIdResource());
    	}
    	
    	// Don't show 'snooze until next app usage'
    	rulesToSkip.add(SnoozeUntilNextAppUsage.getRuleTypeIdRessource());
    	
    	// Never true as written, since the snooze rule type is always added to rulesToSkip.
    	if (rulesToSkip.isEmpty()) {
    		return orderIndices;
    	}
    	
    	// Assumes each skipped ID appears exactly once in the mapping. E.g. 7 IDs with 2 skipped
    	// gives 5 entries. A skipped ID that is absent leaves a trailing 0; one that appears twice
    	// leaves no room and throws ArrayIndexOutOfBoundsException.
    	int[] orderIndicesToReturn = new int[orderIndices.length - rulesToSkip.size()];
    	
    	int indexIncrementor = 0;
    	for (int index : orderIndices) {
    		if (!rulesToSkip.contains(index)) {
    			orderIndicesToReturn[indexIncrementor] = index;
    			indexIncrementor++;
    		}
    	}
    	
    	return orderIndicesToReturn;
    }
    
    /**
     * 
     * @param ruleTypeName: the result of rule.getClass().getSimpleName();
     * @return RuleTypeIdResource; -1 error
     */
    public static int getRuleTypeIdResourceFromRuleTypeName(String ruleTypeName) {
    	// Matches simple class names, so renaming a rule class changes which names resolve. A null
    	// name throws NullPointerException.
    	if (ruleTypeName.equals(ForbidEternally.class.getSimpleName())) {
    		return ForbidEternally.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(ForbidMillisFromNow.class.getSimpleName())) {
    		return ForbidMillisFromNow.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(ForbidAtHoursOnDays.class.getSimpleName())) {
    		return ForbidAtHoursOnDays.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(AllowLaunchesPerTime.class.getSimpleName())) {
    		return AllowLaunchesPerTime.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(AllowUsagePerTime.class.getSimpleName())) {
    		return AllowUsagePerTime.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(AllowUsagePerSteps.class.getSimpleName())) {
    		return AllowUsagePerSteps.getRuleTypeIdResource();
    	} else if (ruleTypeName.equals(SnoozeUntilNextAppUsage.class.getSimpleName())) {
    		return SnoozeUntilNextAppUsage.getRuleTypeIdRessource();
    	}
    	
    	return -1;
    }

    public int getTypeUIPositionResource() {
		return ruleTypeIdResourceToRuleTypeUIPosition(getTypeIdResource());
	}
    
    /**
     * Return the unique type ID used for this rule type.
     *
     * @return the type resource id.
     */
    public abstract int getTypeIdResource();
    
    /**
     * This method is called, whenever the package name changes, i.e. an app is started.
     * @param packageName of the app that was started
     * @return true if the rule still evaluates to "true" for the launch of this app.
     */
    public abstract boolean fire(String packageName);

    /**
     * Gets a list of string attribute pairs from this rule suitable for printing to a user.
     * The first attribute is the label, the second the value.
     *
     * @return a pair of strings as label/value.
     */
    public abstract List<Pair<String, String>> getSpecificAttributes();
    
    public void setApp(String packageName) {
    	this.packageName = packageName;
    	// appName is looked up when the package is set, so the two stay consistent only through
    	// this setter.
    	this.appName = UIUtils.getNameOfApp(packageName);
    }
    
    public long created;

    public static int ruleTypeIdResourceToRuleTypeUIPosition(int ruleTypeIdResource) {
    	// Negative IDs, such as the -1 error value from getRuleTypeIdResourceFromRuleTypeName, map
    	// straight to -1.
    	if (ruleTypeIdResource < 0) {
    		return -1;
    	}
    	
        int[] allRuleTypes = AppDetoxApplication.getStaticResources().getIntArray(R.array.rule_order_to_rule_type_id_mapping);

        // The UI position is the index in rule_order_to_rule_type_id_mapping; the first match
        // wins.
        for (int i = 0; i < allRuleTypes.length; i++) {
            int currentRuleTypeId = allRuleTypes[i];
            if (currentRuleTypeId == ruleTypeIdResource) {
                return i;
            }
        }
        return -1; // Not found
    }

    public static int ruleTypeUIPositionToRuleTypeIdResource(int rulePosition) {
    	int[] allRuleTypes = AppDetoxApplication.getStaticResources().getIntArray(R.array.rule_order_to_rule_type_id_mapping);

        // Out-of-range positions, including negatives, give -1.
        if (rulePosition >= 0 && rulePosition < allRuleTypes.length) {
            return allRuleTypes[rulePosition];
        }

        return -1; // Not found
    }
    
    @Override
    public int hashCode() {
		final int prime = 31;
		int result = 1;
		// _id is null until the rule is stored, so an unsaved rule and its stored copy differ in
		// equals and hashCode.
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + ((appName == null) ? 0 : appName.hashCode());
		result = prime * result + Long.valueOf(created).hashCode();
		result = prime * result + Long.valueOf(deleted).hashCode();
		result = prime * result + Integer.valueOf(appGone).hashCode();
		result = prime * result + Integer.valueOf(active).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Rules of different subclasses never compare equal. Subclass fields such as limits and
		// counters are not compared.
		if (getClass() != obj.getClass())
			return false;
		
		DetoxRule other = (DetoxRule) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		
		if (appName == null) {
			if (other.appName != null)
				return false;
		} else if (!appName.equals(other.appName))
			return false;
		
		if (deleted != other.deleted) {
			return false;
		}
		
		if (created != other.created) {
			return false;
		}
		
		if (appGone != other.appGone) {
			return false;			
		}

		if (active != other.active) {
			return false;			
		}
		
		return true;
	}
}
