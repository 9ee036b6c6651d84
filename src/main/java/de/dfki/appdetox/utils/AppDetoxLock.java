/*
 * Locks the app behind a passcode using activity lifecycle callbacks: each resume of a non-exempt
 * activity launches the unlock screen unless a successful unlock happened within a two-second
 * window. The passcode is stored only as its String hash code in the default shared preferences,
 * and having that key there is what counts as being locked. verifyPassword opens the window,
 * pauses and quick resumes keep it open, and setPassword adds or removes the callbacks.
 */
package de.dfki.appdetox.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.wordpress.passcodelock.AbstractAppLock;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

class AppDetoxLock extends AbstractAppLock {

	/**
	 * Grace window of 2000 ms after the last unlock, or the last pause, during which resuming
	 * activities are not locked again.
	 */
	private static final long LOCK_TIMEOUT_MILLISECONDS = 500 * 4;

	private SharedPreferences sharedPreferences;
	private Application currentApp;
	private static final Class<PasscodeUnlockActivity> UNLOCK_ACTIVITY_CLASS = PasscodeUnlockActivity.class;

	/**
	 * Null means no valid unlock, so the next qualifying resume shows the lock screen; a timestamp
	 * means the grace window is measured from it.
	 */
	private Long lastTimeUnlocked = null;

	AppDetoxLock(Application currentApp) {
		this.currentApp = currentApp;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentApp);
	}

	@Override
	public boolean isExemptActivity(String activityName) {
		// The unlock activity is exempt, everything else is decided by the super class
		if (UNLOCK_ACTIVITY_CLASS.getName().equals(activityName)) {
			return true;
		}
		return super.isExemptActivity(activityName);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (!isExemptActivity(activity.getClass().getName())) {
			// Only an already unlocked session is refreshed here, so pausing while locked does not
			// open a grace window.
			if (lastTimeUnlocked != null) {
				lastTimeUnlocked = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!isExemptActivity(activity.getClass().getName())) {
			if (shouldShowUnlockScreen()) {
				// Clearing the timestamp before launching the unlock screen means only a
				// successful verifyPassword can open the window again.
				lastTimeUnlocked = null;
				startUnlockActivity(activity);
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void enable() {
		if (!isPasswordLocked()) {
			return;
		}
		// Unregistering first keeps the callbacks from being registered twice when enable is
		// called repeatedly. Without a stored password nothing is registered.
		currentApp.unregisterActivityLifecycleCallbacks(this);
		currentApp.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void disable() {
		currentApp.unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public boolean isPasswordLocked() {
		return (sharedPreferences.contains("passcode_lock_prefs_password_key"));
	}

	@Override
	public boolean setPassword(String password) {
		// The old hash is removed first, so an empty password leaves no key behind and
		// isPasswordLocked then returns false.
		removePasswordFromPreferences();
		if (TextUtils.isEmpty(password)) {
			disable();
		} else {
			// Only the int hash is stored; for example "1234" is saved as 1509442.
			savePasswordToPreferences(password.hashCode());
			enable();
		}
		return true;
	}

	@Override
	public boolean isFingerprintEnabled() {
		// Defaults to true when the setting has never been written.
		return sharedPreferences.getBoolean("fingerprint_enabled", true);
	}

	@Override
	public void enableFingerprint() {
		sharedPreferences.edit().putBoolean("fingerprint_enabled", true).apply();
	}

	@Override
	public void disableFingerprint() {
		sharedPreferences.edit().putBoolean("fingerprint_enabled", false).apply();
	}

	@Override
	public void forcePasswordLock() {
		lastTimeUnlocked = null;
	}

	@Override
	public boolean verifyPassword(String passwordAttempt) {
		if (TextUtils.isEmpty(passwordAttempt)) {
			return false;
		}
		if (isFingerprintPassword(passwordAttempt)) {
			lastTimeUnlocked = System.currentTimeMillis();
			return true;
		}
		else {
			String appPasswordHashcode = "";
			String uiPasswordHashcode = null;
			// Without a stored key, the comparison below is "" against null, which is never equal,
			// so the attempt is rejected.
			if (sharedPreferences.contains("passcode_lock_prefs_password_key")) {
				appPasswordHashcode = String.valueOf(sharedPreferences.getInt(
						"passcode_lock_prefs_password_key", -1));
				uiPasswordHashcode = String.valueOf(passwordAttempt.hashCode());
			}
			if (!appPasswordHashcode.equalsIgnoreCase(uiPasswordHashcode)) {
				return false;
			}
			else {
				// now password is entered correctly
				// save the time to not ask for code for a short period of time (LOCK_TIMEOUT_MILLISECONDS)
				lastTimeUnlocked = System.currentTimeMillis();
				return true;
			}
		}
	}

	/**
	 * A resume within 2000 ms of the last unlock or pause slides the window forward and skips the
	 * lock. Otherwise the screen is shown only if a password is stored.
	 */
	private boolean shouldShowUnlockScreen() {
		// Should show unlock screen if the lock screen has timed out
		if (lastTimeUnlocked != null && (System.currentTimeMillis() - lastTimeUnlocked < LOCK_TIMEOUT_MILLISECONDS)) {
			// Recently unlocked, reset the timer
			lastTimeUnlocked = System.currentTimeMillis();
			return false;
		}

		return isPasswordLocked();
	}

	/*
	 * Save or remove passcode lock password from sharedPreferences
	 */
	private void savePasswordToPreferences(int password) {
		sharedPreferences.edit().putInt("passcode_lock_prefs_password_key", password).apply();
	}

	private void removePasswordFromPreferences() {
		sharedPreferences.edit().remove("passcode_lock_prefs_password_key").apply();
	}

	private void startUnlockActivity(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), UNLOCK_ACTIVITY_CLASS);
		activity.startActivity(intent);
	}
}
