package de.dfki.appdetox.rules;

import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A snooze rule that blocks notifications of a referenced app until the user has used this app by
 * opening it manually.
 */
public class SnoozeUntilNextAppUsage extends DetoxRule {

    /**
     * Matches on package name alone; the rule holds no state about whether the app has since been
     * opened.
     */
    @Override
    public boolean fire(String packageName) {
        return this.packageName.equals(packageName);
    }

    @Override
    public int getTypeIdResource() {
        return getRuleTypeIdRessource();
    }

	public static int getRuleTypeIdRessource() {
		return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_snoozeNotificationUntilNextAppUsage);
	}

	/**
	 * There are no type-specific details to show.
	 */
	@Override
	public List<Pair<String, String>> getSpecificAttributes() {
		return new ArrayList<>();
	}
}
