package de.dfki.appdetox.logging;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import de.dfki.appdetox.algs.NotificationRuleMachine;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.Calendar;

/**
 * Gets each posted notification and, depending on the NotificationRuleMachine result, cancels,
 * snoozes or logs it; spam, exempt packages and persistent notifications are left alone.
 */
public class NotificationControlService extends NotificationListenerService {


    private NotificationRuleMachine notificationRuleMachine = null;

    /**
     * Baseline for the duplicate check below; it only changes when a notification reaches that
     * check.
     */
    private long previousNotificationTimeInMs = Utils.getCurrentTime();
    private String previousNotificationPackageName = "packagename";
    private String previousNotificationTitle = "title";
    private String previousNotificationText = "text";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // A notification can arrive before this runs, so onNotificationPosted also fetches the
        // instance when it is null.
        notificationRuleMachine = NotificationRuleMachine.getInstance();

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // The reference is kept after cleanup and reused if the listener reconnects.
        if (notificationRuleMachine != null) notificationRuleMachine.cleanup();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationPosted(sbn);

        // Runs before every other check and queries the content provider on each notification;
        // spam is neither cancelled nor logged.
        if (checkIfSpam(sbn)) {
            return;
        }


        /*
        don't remove any notifications from:
        idm internet download manager
         */

        if (sbn.getPackageName().equals("idm.internet.download.manager")) {
            return;
        }

        /*
        don't disable Android System Notifications
         */

        if (sbn.getPackageName().equals("android")) {
            return;
        }

        /*
        don't remove any notifications from:
        Google Play Store
         */

        if (sbn.getPackageName().equals("com.android.vending")) {
            return;
        }

        /*
        don't remove any notifications from:
        Snaptube
         */

        if (sbn.getPackageName().equals("com.snaptube.premium")) {
            return;
        }

        /*
        don't remove any notifications from:
        Google Maps
         */
        if (sbn.getPackageName().equals("com.google.android.apps.maps")) {
            return;
        }

        /*
        don't remove any notifications from:
        Mobile PE
         */
        if (sbn.getPackageName().equals("com.mindefy.phoneaddiction.mobilepe")) {
            return;
        }

        /*
        don't remove any notifications from:
        Thunder VPN
         */
        if (sbn.getPackageName().equals("com.fast.free.unblock.secure.vpn")) {
            return;
        }


        /*
        don't remove any notifications from:
        Spotify
         */
        if (sbn.getPackageName().equals("com.spotify.music")) {
            return;
        }

        /*
        ongoing cannot be canceled
         */
        if (sbn.isOngoing()) {
            return;
        }

        /*
        don't cancel notification if FLAG_GROUP_SUMMARY is set
         */
        if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }

        /*
        don't cancel notification if FLAG_FOREGROUND_SERVICE is set
         */
        if ((sbn.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
            return;
        }

        /*
        don't cancel notification if FLAG_ONGOING_EVENT is set
         */
        if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return;
        }


        String currentNotiTitle = sbn.getNotification().extras.getString("android.title");
        String currentNotiText = sbn.getNotification().extras.getString("android.text");

        // A missing or non-string title or text counts as "none", here and in the stored previous
        // values.
        if (currentNotiTitle == null) currentNotiTitle = "none";
        if (currentNotiText == null) currentNotiText = "none";

        // skip duplicates posted shortly after the previous notification
        if (((Utils.getCurrentTime() - previousNotificationTimeInMs) < 500) &&
                sbn.getPackageName().equals(previousNotificationPackageName) &&
                currentNotiText.equals(previousNotificationText) &&
                currentNotiTitle.equals(previousNotificationTitle)
        ) {
            // A skipped duplicate restarts the 500 ms window, so identical notifications at 0, 400
            // and 800 ms are all skipped after the first.
            previousNotificationTimeInMs = Utils.getCurrentTime();
            previousNotificationPackageName = sbn.getPackageName();
            previousNotificationTitle = currentNotiTitle;
            previousNotificationText = currentNotiText;
            return;
        }


        if (notificationRuleMachine == null)
            notificationRuleMachine = NotificationRuleMachine.getInstance();

        // -1 and -2 cancel, a positive value snoozes for that many milliseconds, and 0 or any
        // other negative value logs the notification.
        long indicator = notificationRuleMachine.isNotificationAllowed(sbn);
        // indiciator == -1 if it forbidden forever
        if (indicator == -1) {
            cancelNotification(sbn.getKey());
            // indiciator == -2 if it needs deletion but not specified how long
        } else if (indicator == -2) {
            cancelNotification(sbn.getKey());
        } else if (indicator > 0) {
            // positive indicator is the snooze duration
            snoozeNotification(sbn.getKey(), indicator);
        } else {
            notificationRuleMachine.logNotification(sbn);
        }

        // Exempt notifications return earlier and never become the duplicate baseline.
        previousNotificationTimeInMs = Utils.getCurrentTime();
        previousNotificationPackageName = sbn.getPackageName();
        previousNotificationTitle = currentNotiTitle;
        previousNotificationText = currentNotiText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
    checks if posted notification is spam or not
     */
    private boolean checkIfSpam(StatusBarNotification sbn) {

        //whatsapp should never be spam
        if (sbn.getPackageName().equals("com.whatsapp")) {
            return false;
        }

        // Only counts since local midnight today are read.
        SelectionBuilder builder = new SelectionBuilder();

        Calendar cal = Calendar.getInstance();
        CalendarUtils.setZeroTime(cal);

        builder.where("notification_timestamp >= ?", String.valueOf(cal.getTimeInMillis()));

        final String[] projection = {
                "_id",
                "notification_packagename",
                "notification_count",
        };

        Cursor cursor = AppDetoxApplication.getStaticContentResolver().query(
                AppDetoxContract.Notifications.NOTIFICATION_COUNT_CONTENT_URI,
                projection,
                builder.getSelection(),
                builder.getSelectionArgs(),
                null);


        // count + 1 > 20000 means a package is spam once today's stored count is already 20000 or
        // more.
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("notification_packagename")).equals(sbn.getPackageName())) {
                int count = cursor.getInt(cursor.getColumnIndex("notification_count"));
                // 20000 is our spam threshold for today's notifications of a package
                if (count + 1 > 20000) {
                    cursor.close();
                    return true;
                }
            }
        }
        cursor.close();
        return false;

    }
}
