/*
 * Sends usage analytics as Answers custom events: rule lifecycle changes, accessibility service
 * starts, input method detections, cleared rule breaks, settings changes and shares. Each method
 * builds one event with a fixed name and string or number attributes and logs it at once. Only the
 * input-method report keeps state, a set of package names already sent.
 */
package de.dfki.appdetox.logging;

import androidx.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;

import de.dfki.appdetox.rules.DetoxRule;

import java.util.HashSet;

public class CloudLogging {

    public static void ruleBreak(DetoxRule dr) {
        // The rule's runtime class name tells rule types apart in the event; every rule event
        // below uses the same package-name and type attributes.
        String type = dr.getClass().getSimpleName();
        String pname = dr.packageName;

        Answers.getInstance().logCustom(new CustomEvent("rule broken")
                .putCustomAttribute("packageName", pname)
                .putCustomAttribute("type", type)
        );
    }

    public static void ruleCreated(DetoxRule dr) {
        String type = dr.getClass().getSimpleName();
        String pname = dr.packageName;

        Answers.getInstance().logCustom(new CustomEvent("rule created")
                .putCustomAttribute("packageName", pname)
                .putCustomAttribute("type", type)
        );
    }

    public static void ruleDeleted(DetoxRule dr) {
        String type = dr.getClass().getSimpleName();
        String pname = dr.packageName;

        Answers.getInstance().logCustom(new CustomEvent("rule deleted")
                .putCustomAttribute("packageName", pname)
                .putCustomAttribute("type", type)
        );
    }

    public static void ruleResumed(DetoxRule dr) {
        String type = dr.getClass().getSimpleName();
        String pname = dr.packageName;

        Answers.getInstance().logCustom(new CustomEvent("rule resumed")
                .putCustomAttribute("packageName", pname)
                .putCustomAttribute("type", type)
        );
    }

    public static void rulePaused(DetoxRule dr) {
        String type = dr.getClass().getSimpleName();
        String pname = dr.packageName;

        Answers.getInstance().logCustom(new CustomEvent("rule paused")
                .putCustomAttribute("packageName", pname)
                .putCustomAttribute("type", type)
        );
    }

    /**
     * The accessibility service logs this for a start at least a minute after the last stop; the
     * next event is logged in addition when the user had recently opened the settings.
     */
    public static void accessibiltyServiceStarted() {
        Answers.getInstance().logCustom(new CustomEvent("accessibility service")
                .putCustomAttribute("action", "on")
        );
    }

    public static void userStartedAccessibiltyService() {
        Answers.getInstance().logCustom(new CustomEvent("user accessibility service")
                .putCustomAttribute("action", "on")
        );
    }

    /**
     * Lives as long as the process, so each input method package is reported at most once until
     * the process restarts; a repeated name skips logging.
     */
    private static final HashSet<String> loggedBlacklistedInputMethods = new HashSet<>();

    public static void detectBlacklistedInputMethod(String packageName) {
        if(!loggedBlacklistedInputMethods.contains(packageName)) {

            loggedBlacklistedInputMethods.add(packageName);

            Answers.getInstance().logCustom(new CustomEvent("blacklisted input method")
                    .putCustomAttribute("packageName", packageName)
            );
        }
    }

    /**
     * A non-null package name marks a clear for one app and uses a separate event name; null sends
     * the general event with only the count.
     */
    public static void ruleBreakCleared(int count, @Nullable String packageName) {
        if(packageName != null) {
            Answers.getInstance().logCustom(new CustomEvent("app rule breaks clear")
                    .putCustomAttribute("packageName", packageName)
                    .putCustomAttribute("count", count)
            );
        } else {
            Answers.getInstance().logCustom(new CustomEvent("rule breaks clear")
                    .putCustomAttribute("count", count)
            );
        }
    }

    /**
     * The boolean is sent as the text on or off, as in the two notify settings below.
     */
    public static void settingShowRulePauseChanged(boolean enabled) {
        Answers.getInstance().logCustom(new CustomEvent("show rule pause")
                .putCustomAttribute("enabled", enabled ? "on" : "off")
        );
    }

    public static void settingUsageTimeExpiredActionChanged(String action) {

        // Only the stored values 0, 1 and 2 map to English names; null or any other value sends no
        // event, and 2, for example, logs Close app.
        if(action != null) {
            String actionEnglishName = null;
            if(action.equals("0")) {
                actionEnglishName = "Do nothing";
            } else if(action.equals("1")) {
                actionEnglishName = "Show notification";
            } else if(action.equals("2")) {
                actionEnglishName = "Close app";
            }
            if(actionEnglishName != null) {
                Answers.getInstance().logCustom(new CustomEvent("usage time expired action")
                        .putCustomAttribute("action", actionEnglishName)
                );
            }
        }
    }

    public static void settingNotifyRemainingUsageTimeChanged(boolean enabled) {
        Answers.getInstance().logCustom(new CustomEvent("notify remaining time")
                .putCustomAttribute("enabled", enabled ? "on" : "off")
        );
    }

    public static void settingNotifyRemainingLaunchesChanged(boolean enabled) {
        Answers.getInstance().logCustom(new CustomEvent("notify remaining launches")
                .putCustomAttribute("enabled", enabled ? "on" : "off")
        );
    }

    public static void shareEvent() {
        // A share event with no attributes set.
        Answers.getInstance().logShare(new ShareEvent());
    }
}
