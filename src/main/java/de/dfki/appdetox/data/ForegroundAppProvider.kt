/*
 * Works out which app is in the foreground by finding the app whose activity was most recently
 * resumed, using usage-stats events from the last 2.5 seconds. Reading those events needs the
 * usage-access app op. Callers get an instance from buildProvider and check
 * requiredPermissionGranted. If it is not granted, requestPermission opens the system settings
 * screen. Until access is granted, getForegroundAppPackage returns null.
 */
package de.dfki.appdetox.data

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import de.dfki.appdetox.utils.Utils

/**
 * The private constructor lets only nested subclasses extend this class, so buildProvider is the
 * sole way to obtain an instance.
 */
abstract class ForegroundAppProvider private constructor() {

    companion object {
        fun buildProvider(context: Context): ForegroundAppProvider = UsageStatsForegroundAppProvider(context)
    }

    abstract fun requiresPermission(): Boolean

    abstract fun requiredPermissionGranted(): Boolean

    abstract fun requestPermission()

    abstract fun getForegroundAppPackage(): String?

    private class UsageStatsForegroundAppProvider(val context: Context) : ForegroundAppProvider() {
        companion object {
            private var USAGE_STATS_LOOK_BACK_MS: Long = 2500
        }

        private val usageStatsManager: UsageStatsManager by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            } else {
                // Below LOLLIPOP_MR1 the service is looked up by its literal name instead of the
                // constant.
                context.getSystemService("usagestats")  as UsageStatsManager
            }
        }

        private val appOpsManager: AppOpsManager? by lazy{
            context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
        }

        // The uid and package name are read once from this app's own ApplicationInfo and passed to
        // the app-op check.
        private val currentAppUID: Int
        private val currentAppPackageName: String

        init {
            val currentApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            currentAppUID = currentApplicationInfo.uid
            currentAppPackageName = currentApplicationInfo.packageName
        }

        override fun requiresPermission(): Boolean = true

        override fun requiredPermissionGranted(): Boolean {
            try {
                // If appOpsManager is null, the safe call yields null, null is not equal to
                // MODE_ALLOWED, and access counts as not granted.
                return appOpsManager?.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, currentAppUID, currentAppPackageName) == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                // treated as not granted
            }
            return false
        }

        override fun requestPermission() {
            try {
                // NEW_TASK is required because the context may not be an Activity.
                val myIntent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(myIntent)
            } catch (anfe: Exception) {
                Utils.e(this, "requestUsageAccessPermission: ${anfe.message}")
            }
        }

        override fun getForegroundAppPackage(): String? {
            if (requiresPermission() && !requiredPermissionGranted()) {
                return null
            }
            val endTime = System.currentTimeMillis()
            // With endTime 10000, beginTime is 7500, so only events from the last 2500 ms are
            // read.
            val beginTime = endTime - USAGE_STATS_LOOK_BACK_MS
            val events = usageStatsManager.queryEvents(beginTime, endTime)
            val resumeEvents = ArrayList<UsageEvents.Event>()

            if (events != null && events.hasNextEvent()) {
                while (events.hasNextEvent()) {
                    val event = UsageEvents.Event()
                    events.getNextEvent(event)
                    // Only resume events are kept. An app resumed before the window opened yields
                    // no event, so the result is null even if it is still showing.
                    if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                        resumeEvents.add(event)
                    }
                }
            }

            return if (resumeEvents.isNotEmpty()) {
                // The latest timestamp wins: if A resumed at 8000 and B at 9500, the result is B's
                // package.
                resumeEvents.maxByOrNull {it.timeStamp}?.packageName
            } else null
        }
    }
}
