// Stand-in for the abstract app lock of the WordPress passcode lock library, which no registry here
// serves: the base that a lock extends; it watches the app's activities through the lifecycle
// callbacks that the lock registers.
package org.wordpress.passcodelock;

import android.app.Application;

public abstract class AbstractAppLock implements Application.ActivityLifecycleCallbacks {

    /**
     * Returns whether the activity with the given class name is never covered by the unlock
     * screen. This base exempts none; a lock may add its own.
     */
    public boolean isExemptActivity(String activityName) {
        return false;
    }

    /**
     * Returns whether the attempt is the token that a fingerprint unlock passes instead of a
     * passcode. This replacement has no fingerprint unlock, so no attempt ever is.
     */
    public boolean isFingerprintPassword(String password) {
        return false;
    }

    /** Starts watching the app's activities, if a passcode is set. */
    public abstract void enable();

    /** Stops watching the app's activities. */
    public abstract void disable();

    /** Returns whether a passcode is set. */
    public abstract boolean isPasswordLocked();

    /** Sets the passcode; null or empty removes it and turns the lock off. */
    public abstract boolean setPassword(String password);

    /** Returns whether the attempt is the passcode; a right one counts as an unlock. */
    public abstract boolean verifyPassword(String password);

    public abstract boolean isFingerprintEnabled();

    public abstract void enableFingerprint();

    public abstract void disableFingerprint();

    /** Makes the next activity that is not exempt ask for the passcode again. */
    public abstract void forcePasswordLock();
}
