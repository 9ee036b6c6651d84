/*
 * Keeps a lazily built, process-wide set of the package names of installed input methods, leaving
 * out the package names on a fixed allow list. Readers and the background refresh share one lock,
 * so a reader waits while a rebuild is running. Callers receive the live set, not a copy.
 */
package de.dfki.appdetox.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.List;

public class InputMethodsBlacklist {
    /**
     * Null until the first read or refresh builds it.
     */
    private HashSet<String> mInputMethods = null;
    private final Object mInputMethodsSynchronizator = new Object();
    private final InputMethodManager mImeManager;
    private static InputMethodsBlacklist instance = null;
    /**
     * Packages in this set are never added to the blacklist, even when they provide an input
     * method.
     */
    private final HashSet<String> mWhitelistedPackageNames = new HashSet<String>();

    private InputMethodsBlacklist() {
        mImeManager = (InputMethodManager) AppDetoxApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        initWhitelistedPackageNames();
    }

    private void initWhitelistedPackageNames() {
        mWhitelistedPackageNames.add("com.google.android.googlequicksearchbox");
    }

    public static InputMethodsBlacklist getInstance() {
        if (instance == null) {
            instance = new InputMethodsBlacklist();
        }
        return instance;
    }

    public HashSet<String> getBlacklistedInputMethods() {
        synchronized (mInputMethodsSynchronizator) {
            // The first call builds the set on the calling thread while holding the lock.
            if (mInputMethods == null) {
                syncRefreshBlacklistedInputMethods();
            }
            return mInputMethods;
        }
    }

    public void asyncRefreshBlacklistedInputMethods() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mInputMethodsSynchronizator) {
                    syncRefreshBlacklistedInputMethods();
                }
            }
        }).start();
    }

    private void syncRefreshBlacklistedInputMethods() {
        // A new set replaces the old one instead of clearing it, so a set handed out earlier keeps
        // its old contents. Callers must hold the lock.
        mInputMethods = new HashSet<String>();
        List<InputMethodInfo> imeList = mImeManager.getInputMethodList();
        for (InputMethodInfo ime : imeList) {
            String inputMethodPkgName = ime.getPackageName();
            if (!mWhitelistedPackageNames.contains(inputMethodPkgName)) {
                mInputMethods.add(inputMethodPkgName);
            }
        }
    }
}
