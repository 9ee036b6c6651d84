package de.dfki.appdetox.ui.wizardpager.model;

import android.content.Context;

import java.util.ArrayList;

public class NotificationRuleDefinitionForAppWizzardModel extends NotificationRuleWizardModel {

    /**
     * This WizardModel takes a package name as an argument. The package name is then added as the first
     * selected app to the 'SelectMultipleAppsPage'. This allows the process of selecting an app to be removed,
     * if you already know the DetoxRule should be defined for a specific app.
     */
    public NotificationRuleDefinitionForAppWizzardModel(Context context, String packageName) {
        super(context);
        ArrayList<String> preSelection = new ArrayList<>(1);
        preSelection.add(packageName);
        // The apps page sits at the root with no parent, so its full key is the bare "page_apps".
        // The list holds exactly the one given package.
        SelectMultipleAppsPage selectApps = (SelectMultipleAppsPage) findByKey("page_apps");
        selectApps.setSelectedPackageNames(preSelection);
    }
}
