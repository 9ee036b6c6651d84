/*
 * Blocks the referenced app with no end time. The rule fires whenever the checked package name
 * equals its own, reads its type id from an integer resource, and adds no extra detail attributes.
 */
package de.dfki.appdetox.rules;

import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A forbid eternally rule. Once created, apps are blocked immediately.
 */
public class ForbidEternally extends DetoxRule {

    @Override
    public boolean fire(String packageName) {
        // There is no time condition, so once the rule exists this match never expires.
        return this.packageName.equals(packageName);
    }

    @Override
    public int getTypeIdResource() {
        return getRuleTypeIdResource();
    }

	public static int getRuleTypeIdResource() {
		return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_forbideternally);
	}

    @Override
    public List<Pair<String, String>> getSpecificAttributes() {
        return new ArrayList<>();
    }
}
