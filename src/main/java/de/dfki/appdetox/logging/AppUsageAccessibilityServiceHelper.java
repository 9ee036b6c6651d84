/*
 * Static helpers around the accessibility service: whether the platform needs it, whether the user
 * has enabled it in the secure settings, and opening the settings screen or the main activity.
 */
package de.dfki.appdetox.logging;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.utils.AppDetoxApplication;

public class AppUsageAccessibilityServiceHelper {

    /**
     * Checks whether we actually depend on the {@link AppUsageAccessibilityService}
     * @return true on Lollipop and newer
     */
    public static boolean isAccessibilityServiceNeeded() {
        final int SDK_INT = Build.VERSION.SDK_INT;
        return SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isActive(){
        // Stays 0 when the setting is missing, so the method then returns false.
        int accessibilityEnabled = 0;
        final String service = "de.dfki.appdetox/de.dfki.appdetox.logging.AppUsageAccessibilityService";
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    AppDetoxApplication.getStaticContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    AppDetoxApplication.getStaticContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The enabled-services setting holds component names separated by colons, and each
                // is compared case-insensitively with this service's package/class name. For a
                // value
                // a/b.C:de.dfki.appdetox/de.dfki.appdetox.logging.AppUsageAccessibilityService the
                // second entry matches and true is returned.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessabilityService = splitter.next();

                    if (accessabilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void launchAccessibilitySettingsActivity(Activity activity) {
        // Opens the system accessibility settings, where the user can turn the service on.
        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Launches the {@link MainActivity} in a new task.
     */
    public static void launchBackTheMainActivity(ContextWrapper context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Needed because callers such as the accessibility service are not activities and have no
        // task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
