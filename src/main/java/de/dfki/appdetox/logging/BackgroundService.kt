/*
 * Android service that hosts foreground-app detection. onCreate promotes itself to the foreground
 * from O on, creates the RuleMachine and MostUsedApps singletons and a ForegroundAppObserver, and
 * registers a PackagesBroadcastReceiver. cleanUp reverses these steps and runs from both onDestroy
 * and onTaskRemoved. Below R, onTaskRemoved first schedules a restart broadcast two seconds later.
 */
package de.dfki.appdetox.logging

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import de.dfki.appdetox.algs.MostUsedApps
import de.dfki.appdetox.algs.RuleMachine
import de.dfki.appdetox.utils.AppDetoxApplication
import de.dfki.appdetox.utils.Utils

class BackgroundService : Service() {
    companion object {
        @JvmStatic
        fun startAppDetoxService(){
            Utils.d(BackgroundService::class.java.simpleName, "starting BackgroundService...")
            val context = AppDetoxApplication.appContext
            val intent = Intent(context, BackgroundService::class.java)

            // Below O a plain start is used, and from O up to before R a foreground start. From R
            // on nothing is started here.
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ->
                    context.startService(intent)
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
                    context.startForegroundService(intent)
                else -> {
                    // no-op
                }
            }
        }
    }

    private lateinit var appObserver: ForegroundAppObserver
    private lateinit var packageListener: PackagesBroadcastReceiver

    override fun onCreate() {
        super.onCreate()
        // Pairs with the startForegroundService call used from O on, which expects the service to
        // enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LoggingServiceNotificationPresenter.promoteServiceToForeground(this)
        }
        setupAppsDetection()
        packageListener = PackagesBroadcastReceiver()
        packageListener.registerSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanUp()
        Utils.d(this, "service was destroyed")
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Utils.d(this, "OnTaskRemoved")
        // The restart is scheduled before cleanUp because cleanUp stops the service.
        scheduleRestartOfService()
        cleanUp()
        super.onTaskRemoved(rootIntent)
    }

    private fun scheduleRestartOfService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }

        val restartServiceIntent = Intent("de.dfki.appdetox.action.RESTART_SERVICE").apply {
            setPackage(packageName)
        }
        // Request code 1 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        val restartServicePendingIntent = PendingIntent.getBroadcast(applicationContext, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT)
        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME fires 2000 ms from now on the boot clock without waking the device.
        alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartServicePendingIntent)
    }

    private fun cleanUp() {
        // stopSelf later triggers onDestroy, so after onTaskRemoved, cleanUp runs a second time.
        stopSelf()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true)
        }
        // registerSelf used the application context, so unregisterReceiver on the service would
        // miss it; unregisterSelf also makes the second cleanUp a no-op.
        packageListener.unregisterSelf()
        tearDownAppDetection()
    }

    /**
     * Sets up the rule machine, the most used apps tracking and the foreground app observer.
     */
    private fun setupAppsDetection() {
        Utils.d(this, "Initializing the app change detecting stuff")
        RuleMachine.getInstance()
        MostUsedApps.getInstance()
        // The observer uses the application context, not the service itself.
        appObserver = ForegroundAppObserver(applicationContext)
    }

    /**
     * Destroys the rule machine and the most used apps tracking and shuts down the foreground app observer.
     */
    private fun tearDownAppDetection() {
        Utils.d(this, "Destroying the app change detecting stuff")
        RuleMachine.destroyInstance()
        MostUsedApps.destroyInstance()
        appObserver.shutDownObserver()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
