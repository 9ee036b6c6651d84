/*
 * Passes app-change events within the process through LocalBroadcastManager. fireAppChangeEvent
 * packs the previous name, the current name and the previous runtime into an intent with a private
 * action. Each registered BaseAppChangeReceiver unpacks them and calls onAppChange. Receivers
 * track their own registration, so their subscribe and unsubscribe helpers can be called
 * repeatedly.
 */
package de.dfki.appdetox.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppChangeEventBus {
  private static final String APPCHANGE_INTENT_ACTION
      = "de.dfki.appdetox.ACTION_APPCHANGE";
  private static final String APPCHANGE_INTENT_EXTRA_PREVIOUS
      = "previous";
  private static final String APPCHANGE_INTENT_EXTRA_CURRENT
      = "current";
  private static final String APPCHANGE_INTENT_EXTRA_RUNTIME
      = "runtime";
  /**
   * A single filter for the private action is shared by every registration.
   */
  private static final IntentFilter sFilter =
      new IntentFilter(APPCHANGE_INTENT_ACTION);

  public static void fireAppChangeEvent(String previous, String current,
      long previousRuntime) {
    // The application context lets the bus work outside any activity's lifetime, and
    // LocalBroadcastManager keeps these broadcasts inside this app.
    LocalBroadcastManager.getInstance(AppDetoxApplication.getAppContext())
        .sendBroadcast(new Intent().setAction(APPCHANGE_INTENT_ACTION)
            .putExtra(APPCHANGE_INTENT_EXTRA_RUNTIME, previousRuntime)
            .putExtra(APPCHANGE_INTENT_EXTRA_PREVIOUS, previous)
            .putExtra(APPCHANGE_INTENT_EXTRA_CURRENT, current));
  }

  public static void subscribeForAppChangeEvent(BaseAppChangeReceiver receiver) {
    LocalBroadcastManager.getInstance(AppDetoxApplication.getAppContext())
        .registerReceiver(receiver, sFilter);
  }

  public static void unsubscribeFromAppChangeEvent(BaseAppChangeReceiver receiver) {
    LocalBroadcastManager.getInstance(AppDetoxApplication.getAppContext())
        .unregisterReceiver(receiver);
  }

  public static abstract class BaseAppChangeReceiver extends BroadcastReceiver {
    private boolean mIsRegistered = false;

    @Override public void onReceive(Context context, Intent intent) {
      // Only the bus action is handled; a missing runtime extra reads as 0.
      if (intent.getAction().equals(APPCHANGE_INTENT_ACTION)) {
        onAppChange(
            intent.getStringExtra(APPCHANGE_INTENT_EXTRA_PREVIOUS),
            intent.getStringExtra(APPCHANGE_INTENT_EXTRA_CURRENT),
            intent.getLongExtra(APPCHANGE_INTENT_EXTRA_RUNTIME, 0L));
      }
    }

    protected abstract void onAppChange(String previous, String current, long previousRuntime);

    /**
     * The flag makes a repeated call a no-op, so two calls in a row register the receiver once.
     */
    protected void subscribeSelf() {
      if (!mIsRegistered) {
        subscribeForAppChangeEvent(this);
        mIsRegistered = true;
      }
    }

    /**
     * Unregistering only when flagged skips a receiver that was never subscribed through
     * subscribeSelf.
     */
    protected void unsibscribeSelf() {
      if (mIsRegistered) {
        unsubscribeFromAppChangeEvent(this);
        mIsRegistered = false;
      }
    }
  }
}
