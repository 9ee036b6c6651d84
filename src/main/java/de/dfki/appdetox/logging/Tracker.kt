/*
 * Sends usage events to Answers only after the user has accepted the privacy policy. lateInit
 * subscribes to a privacy-policy flowable. Each emission sets isTrackingActive and, on true, sets
 * up Fabric with Crashlytics and Answers. Every event method returns at once while that flag is
 * false. Otherwise it logs one custom event named for the action, carrying the rule's class name
 * and package or the setting value. The flag starts false, so no event is sent before lateInit has
 * seen a true value.
 */
package de.dfki.appdetox.logging

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.ShareEvent

import de.dfki.appdetox.rules.DetoxRule
import de.dfki.appdetox.utils.AppDetoxApplication
import de.dfki.appdetox.utils.Utils

import io.fabric.sdk.android.Fabric
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import kotlin.jvm.JvmStatic

object Tracker {
    /**
     * Package names already reported, kept for the life of the process. A name is added only while
     * tracking is active, so one seen while inactive can still be reported later.
     */
    private val loggedBlacklistedInputMethods: HashSet<String> = HashSet()
    private var hasUserAcceptedPrivacyPolicyDisposable: Disposable? = null
    private var isTrackingActive: Boolean = false

    fun lateInit(hasUserAcceptedPrivacyPolicyFlowable: Flowable<Boolean>) {
        // Disposing any earlier subscription stops two subscriptions from both writing
        // isTrackingActive after a second lateInit.
        hasUserAcceptedPrivacyPolicyDisposable?.dispose()

        // The second source always emits true, so shouldTrack equals each accepted value: false
        // gives false and true gives true. An error is only logged, and the flag keeps its last
        // value.
        hasUserAcceptedPrivacyPolicyDisposable = Flowable.combineLatest(
            hasUserAcceptedPrivacyPolicyFlowable,
            Flowable.just(true),
            BiFunction { accepted: Boolean, enableCrashlytics: Boolean ->
                accepted && enableCrashlytics
            }
        )
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { shouldTrack: Boolean ->
                    if (shouldTrack) {
                        // Fabric is set up before the flag turns true, so event methods that pass
                        // the check find Answers ready.
                        Fabric.with(AppDetoxApplication.appContext, Crashlytics(), Answers())
                        Utils.d(
                            this,
                            "The user has accepted privacy policy. Setting up Answers and Crashlytics and enabling the custom events tracker"
                        )
                    } else {
                        Utils.d(
                            this,
                            "The user has not accepted the privacy policy, disabling the custom events tracker"
                        )
                    }
                    isTrackingActive = shouldTrack
                },
                Consumer { error: Throwable ->
                    Utils.e(this, "Error while observing hasUserAcceptedPrivacyPolicy: $error")
                }
            )
    }

    @JvmStatic
    fun ruleBreak(dr: DetoxRule) {
        if (!isTrackingActive) return

        // simpleName is taken from the runtime class, so the concrete rule subclass is reported,
        // not DetoxRule.
        val type = dr.javaClass.simpleName
        val packageName = dr.packageName

        Answers.getInstance().logCustom(
            CustomEvent("rule broken")
                .putCustomAttribute("packageName", packageName)
                .putCustomAttribute("type", type)
        )
    }

    @JvmStatic
    fun ruleCreated(dr: DetoxRule) {
        if (!isTrackingActive) return

        val type = dr.javaClass.simpleName
        val packageName = dr.packageName

        Answers.getInstance().logCustom(
            CustomEvent("rule created")
                .putCustomAttribute("packageName", packageName)
                .putCustomAttribute("type", type)
        )
    }

    @JvmStatic
    fun ruleDeleted(dr: DetoxRule) {
        if (!isTrackingActive) return

        val type = dr.javaClass.simpleName
        val packageName = dr.packageName

        Answers.getInstance().logCustom(
            CustomEvent("rule deleted")
                .putCustomAttribute("packageName", packageName)
                .putCustomAttribute("type", type)
        )
    }

    @JvmStatic
    fun ruleResumed(dr: DetoxRule) {
        if (!isTrackingActive) return

        val type = dr.javaClass.simpleName
        val packageName = dr.packageName

        Answers.getInstance().logCustom(
            CustomEvent("rule resumed")
                .putCustomAttribute("packageName", packageName)
                .putCustomAttribute("type", type)
        )
    }

    @JvmStatic
    fun rulePaused(dr: DetoxRule) {
        if (!isTrackingActive) return

        val type = dr.javaClass.simpleName
        val packageName = dr.packageName

        Answers.getInstance().logCustom(
            CustomEvent("rule paused")
                .putCustomAttribute("packageName", packageName)
                .putCustomAttribute("type", type)
        )
    }

    @JvmStatic
    fun detectBlacklistedInputMethod(packageName: String) {
        if (!isTrackingActive) return

        // Only log the same input method once:
        if (loggedBlacklistedInputMethods.contains(packageName)) {
            return
        }

        // Marked only after the tracking check passed, so the first reported sighting is the one
        // that counts.
        loggedBlacklistedInputMethods.add(packageName)

        Answers.getInstance().logCustom(
            CustomEvent("blacklisted input method")
                .putCustomAttribute("packageName", packageName)
        )
    }

    @JvmStatic
    fun ruleBreakCleared(count: Int, packageName: String?) {
        if (!isTrackingActive) return

        // With a package the event is per app. With null, a separate "rule breaks clear" event
        // holds only the count.
        if (packageName != null) {
            Answers.getInstance().logCustom(
                CustomEvent("app rule breaks clear")
                    .putCustomAttribute("packageName", packageName)
                    .putCustomAttribute("count", count)
            )
        } else {
            Answers.getInstance().logCustom(
                CustomEvent("rule breaks clear")
                    .putCustomAttribute("count", count)
            )
        }
    }

    @JvmStatic
    fun settingShowRulePauseChanged(enabled: Boolean) {
        if (!isTrackingActive) return

        // The boolean is sent as the string "on" or "off".
        Answers.getInstance().logCustom(
            CustomEvent("show rule pause")
                .putCustomAttribute("enabled", if (enabled) "on" else "off")
        )
    }

    @JvmStatic
    fun settingUsageTimeExpiredActionChanged(action: String?) {
        if (!isTrackingActive) return

        if (action != null) {
            // Stored setting codes map to labels, for example "2" becomes "Close app". Any other
            // code, or null, logs no event.
            val actionString: String? = when (action) {
                "0" -> {
                    "Do nothing"
                }
                "1" -> {
                    "Show notification"
                }
                "2" -> {
                    "Close app"
                }
                else -> null
            }

            if (actionString != null) {
                Answers.getInstance().logCustom(
                    CustomEvent("usage time expired action")
                        .putCustomAttribute("action", actionString)
                )
            }
        }
    }

    @JvmStatic
    fun settingNotifyRemainingUsageTimeChanged(enabled: Boolean) {
        if (!isTrackingActive) return

        Answers.getInstance().logCustom(
            CustomEvent("notify remaining time")
                .putCustomAttribute("enabled", if (enabled) "on" else "off")
        )
    }

    @JvmStatic
    fun settingNotifyRemainingLaunchesChanged(enabled: Boolean) {
        if (!isTrackingActive) return

        Answers.getInstance().logCustom(
            CustomEvent("notify remaining launches")
                .putCustomAttribute("enabled", if (enabled) "on" else "off")
        )
    }

    @JvmStatic
    fun shareEvent() {
        if (!isTrackingActive) return

        // The share event carries no attributes, only the fact that a share happened.
        Answers.getInstance().logShare(
            ShareEvent()
        )
    }
}
