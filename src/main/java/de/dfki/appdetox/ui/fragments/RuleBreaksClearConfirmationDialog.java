/*
 * Confirmation dialog that, on the positive button, removes stored rule breaks either for one app
 * or for all apps. It passes the removal's result and the package name to Tracker. The package
 * name comes from the arguments set by getInstance, and a null or empty value means all apps,
 * which also selects the confirmation text. The overridden hooks supply button labels, the message
 * and click handling to BaseConfirmationDialogFragment.
 */
package de.dfki.appdetox.ui.fragments;

import android.content.Context;
import android.os.Bundle;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.RuleBreaksDAO;
import de.dfki.appdetox.logging.Tracker;
import de.dfki.appdetox.utils.UIUtils;

public class RuleBreaksClearConfirmationDialog extends BaseConfirmationDialogFragment {
    private static final String ARG_PACKAGENAME = "package_name";

    public static RuleBreaksClearConfirmationDialog getInstance(String packageName) {
        RuleBreaksClearConfirmationDialog dialog = new RuleBreaksClearConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGENAME, packageName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getArgPositiveText(Context context) {
        return context.getString(android.R.string.yes);
    }

    @Override
    protected String getArgNegativeText(Context context) {
        return context.getString(android.R.string.cancel);
    }

    @Override
    protected String getConfirmationText(Context context) {
        String packageName = getArgPackageName();
        String confirmationText;

        // A package name selects the per-app wording, filled with the app's display name from
        // UIUtils; otherwise the all-apps text is used.
        if (packageName != null) {
            confirmationText = String.format(
                    context.getString(R.string.rule_breaks_clear_app_confirmation),
                    UIUtils.getNameOfApp(packageName)
            );
        } else {
            confirmationText = context.getString(R.string.rule_breaks_clear_all_confirmation);
        }

        return confirmationText;
    }

    @Override
    protected void onPositiveClick(Context context) {
        String packageName = getArgPackageName();
        // A null package name, the same value that picked the all-apps text, is passed through to
        // RuleBreaksDAO and Tracker unchanged.
        Tracker.ruleBreakCleared(RuleBreaksDAO.removeRuleBreaks(packageName), packageName);
    }

    /**
     * Returns null when there are no arguments, when the key is missing, or when the stored value
     * is empty, so the callers treat all three cases as all apps.
     */
    private String getArgPackageName() {
        String packageName = null;

        if ((getArguments() != null)) {
            packageName = getArguments().getString(ARG_PACKAGENAME);
            if ((packageName != null) && !packageName.isEmpty()) {
                packageName = getArguments().getString(ARG_PACKAGENAME);
            } else {
                packageName = null;
            }
        }

        return packageName;
    }

    @Override
    protected void onNegativeClick(Context context) {
        // nothing to do on cancel
    }

}
