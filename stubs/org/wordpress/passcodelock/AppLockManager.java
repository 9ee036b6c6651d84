// Stand-in for the app lock manager of the WordPress passcode lock library, which no registry here
// serves: a singleton that holds the app's current lock.
package org.wordpress.passcodelock;

public final class AppLockManager {

    private static final AppLockManager INSTANCE = new AppLockManager();

    private AbstractAppLock currentAppLock;

    private AppLockManager() {
    }

    public static AppLockManager getInstance() {
        return INSTANCE;
    }

    /** Makes the given lock the current one. It is not enabled here: call enable() on it. */
    public synchronized void setCurrentAppLock(AbstractAppLock appLock) {
        currentAppLock = appLock;
    }

    /** Returns the current lock, or null while none was set. */
    public synchronized AbstractAppLock getAppLock() {
        return currentAppLock;
    }
}
