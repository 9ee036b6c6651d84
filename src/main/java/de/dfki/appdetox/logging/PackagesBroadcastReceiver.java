/*
 * Keeps app data in step with package installs, removals and updates by reacting to package
 * broadcasts on the application context. Additions clear the gone mark and refresh the app, home
 * launcher and input method caches. Removals mark rules as gone and deleted, drop stored usages
 * and evict the cached icon. Updates only refresh the app list and the icon.
 */
package de.dfki.appdetox.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dfki.appdetox.data.AppUsagesDAO;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.HomeLauncherProvider;
import de.dfki.appdetox.utils.InputMethodsBlacklist;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

public class PackagesBroadcastReceiver extends BroadcastReceiver {
    private boolean mIsRegistered = false;

    public void registerSelf() {
        if (mIsRegistered) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI as data, so the filter must name that scheme or
        // they would not match.
        filter.addDataScheme("package");
        AppDetoxApplication.getAppContext().registerReceiver(this, filter); // registers this as receiver for packages events
        mIsRegistered = true;
    }

    public void unregisterSelf() {
        if (!mIsRegistered) {
            return;
        }

        AppDetoxApplication.getAppContext().unregisterReceiver(this);
        mIsRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An update sends REMOVED and ADDED with EXTRA_REPLACING set before REPLACED, so both are
        // skipped below and the update is handled once in the REPLACED branch.
        boolean isPackageReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (isPackageReplacing) {
                return;
            }

            // The data string looks like package:a.b.c; stripping the prefix leaves a.b.c.
            RulesDAO.setAppGone(intent.getDataString().replaceAll("package:", ""), false);
            Utils.asyncRefreshAppsCache();
            HomeLauncherProvider.INSTANCE.asyncRefreshHomeLanchers();
            // A new package may be a home launcher or an input method, so both lists are rebuilt.
            InputMethodsBlacklist.getInstance().asyncRefreshBlacklistedInputMethods();
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            if (isPackageReplacing) {
                return;
            }

            String packageName = intent.getDataString().replaceAll("package:", "");
            RulesDAO.setAppGone(packageName, true);
            RulesDAO.setDeleted(packageName);
            AppUsagesDAO.removeAppUsages(packageName);
            Utils.asyncRefreshAppsCache();
            UIUtils.removeFromAppIconsCache(packageName);
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            String packageName = intent.getDataString().replaceAll("package:", "");
            Utils.asyncRefreshAppsCache();
            UIUtils.removeFromAppIconsCache(packageName);
        } else {
            Utils.dToast(this, "unhandled: " + intent.getAction());
        }
    }
}
