package de.dfki.appdetox.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the BackgroundService again whenever this receiver gets a broadcast.
 */
public class RestartServiceReceiver extends BroadcastReceiver {
    public RestartServiceReceiver() {
        super();
    }

    /**
     * The intent is ignored, so any broadcast delivered here starts the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundService.startAppDetoxService();
    }
}
