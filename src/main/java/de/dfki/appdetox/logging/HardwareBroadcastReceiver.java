/*
 * Listens for screen on, screen off and shutdown broadcasts. It records the screen state and the
 * time of the last screen-on, and forwards each event to the callback given at construction.
 * registerSelf and unregisterSelf attach it to the application context and are guarded by a flag,
 * so repeated calls are no-ops.
 */
package de.dfki.appdetox.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

public class HardwareBroadcastReceiver extends BroadcastReceiver {

    public static final short SCREEN_OFF = 2;
    public static final short SCREEN_ON = 1;
    /**
     * State reported until the first screen broadcast arrives; a shutdown does not change it.
     */
    public static final short SCREEN_UNKNOWN = 0;
    private final HardwareBroadcastReceiverCallback mCallback;
    private boolean mIsRegistered = false;

    private short mScreenState;
    private long mTimestampOfLastScreenOn;

    public short getScreenState() {
        return mScreenState;
    }

    public long getTimestampOfLastScreenOn() {
        return mTimestampOfLastScreenOn;
    }


    public HardwareBroadcastReceiver(HardwareBroadcastReceiverCallback callback) {
        mCallback = callback;
        mScreenState = SCREEN_UNKNOWN;
        // Starts at construction time, so a reader gets a value before any screen-on event.
        mTimestampOfLastScreenOn = Utils.getCurrentTime();
    }

    public void registerSelf() {
        if (mIsRegistered) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver is registered in code.
        AppDetoxApplication.getAppContext().registerReceiver(this, filter); // registers this as receiver for HARDWARE events
        mIsRegistered = true;
    }

    public void unregisterSelf() {
        if (!mIsRegistered) {
            return;
        }

        // The flag check above avoids unregistering a receiver that is not registered, which
        // Android rejects with an exception.
        AppDetoxApplication.getAppContext().unregisterReceiver(this);
        mIsRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            mScreenState = SCREEN_ON;
            mTimestampOfLastScreenOn = Utils.getCurrentTime();
            
            if (mCallback != null) {
                mCallback.onScreenOn();
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            mScreenState = SCREEN_OFF;
            
            if (mCallback != null) {
                mCallback.onScreenOff();
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            
            if (mCallback != null) {
                mCallback.onDeviceShutdown();
            }
        }
    }

    public interface HardwareBroadcastReceiverCallback {

        public void onScreenOn();

        public void onScreenOff();

        public void onDeviceShutdown();
    }
}
