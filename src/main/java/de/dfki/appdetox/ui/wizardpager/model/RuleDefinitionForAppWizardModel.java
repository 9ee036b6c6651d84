package de.dfki.appdetox.ui.wizardpager.model;

import android.content.Context;

import java.util.ArrayList;

public class RuleDefinitionForAppWizardModel extends RuleDefinitionWizardModel {

    /**
     * This WizardModel takes a package name as an argument. The package name is then added as the first
     * selected app to the 'SelectMultipleAppsPage'. This allows the process of selecting an app to be removed,
     * if you already know the DetoxRule should be defined for a specific app.
     */
    public RuleDefinitionForAppWizardModel(Context context, String packageName) {
        super(context);
        ArrayList<String> preSelection = new ArrayList<>(1);
        preSelection.add(packageName);
        // Expects the parent model's tree to hold a root-level page of this type keyed
        // "page_apps". Otherwise the cast or the call fails.
        SelectMultipleAppsPage selectApps = (SelectMultipleAppsPage) findByKey("page_apps");
        selectApps.setSelectedPackageNames(preSelection);
    }
}
