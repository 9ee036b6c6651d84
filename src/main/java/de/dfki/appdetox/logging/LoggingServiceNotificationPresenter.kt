/*
 * Makes the logging service a foreground service with a steady, minimum-importance notification
 * that opens MainActivity when tapped. promoteServiceToForeground first creates the notification
 * channel, which must exist before anything posted to it can show. It then builds the notification
 * and passes it to startForeground. Calling it again re-registers the same channel id and reuses
 * the same notification id, so the notification is replaced, not added.
 */
package de.dfki.appdetox.logging

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import de.dfki.appdetox.R
import de.dfki.appdetox.ui.activities.MainActivity

object LoggingServiceNotificationPresenter {

    fun promoteServiceToForeground(service: Service) {
        val notificationManager = service.getSystemService(NotificationManager::class.java)
        val context = service.applicationContext

        createNotificationChannel(context, notificationManager)

        service.startForeground(LOGGING_NOTIFICATION_ID, buildNotification(service.applicationContext))
    }

    private fun buildNotification(context: Context): Notification {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentIntent(getAppDetoxPendingIntent(context))
            .setColor(context.getColor(R.color.appdetox_primary))
            .setContentText(context.getString(R.string.logging_notification_content))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setWhen(0)
            .build()
    }

    private fun createNotificationChannel(context: Context, notificationManager: NotificationManager) {
        val channelName = context.resources.getString(R.string.logging_foreground_service_notification_channel_name)
        // IMPORTANCE_MIN keeps the notification in the shade only, with no status-bar icon and no
        // sound.
        val importance = NotificationManager.IMPORTANCE_MIN
        val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)

        notificationManager.createNotificationChannel(mChannel)
    }

    private fun getAppDetoxPendingIntent(context: Context): PendingIntent {
        val openAppDetoxIntent = Intent(context, MainActivity::class.java)

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across
        // calls instead of creating new ones.
        return PendingIntent.getActivity(
            context,
            1,
            openAppDetoxIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private const val NOTIFICATION_CHANNEL_ID = "logging_service_notification_channel"
    /**
     * startForeground rejects an id of zero, so any non-zero constant works here.
     */
    private const val LOGGING_NOTIFICATION_ID = 1337
}
