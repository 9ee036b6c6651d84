package de.dfki.appdetox.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives the Boot-complete intent and consequently starts the application again.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Restarts the background service after boot; this receiver does no other work.
        BackgroundService.startAppDetoxService();
    }
}
