package de.dfki.appdetox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {
	
	public static final boolean D = false;
    public final static boolean Dtoast = false;
	

    public static final String TAG = "appdetox";


    public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";


    public final static String CHARSET = "UTF-8";
	
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static void d(Object clas, String msg) {
	}
	
	public static void e(Object clas, String msg) {
    }
	
	private static String buildLogMessage(Object clas, String msg) {
		if (clas == null) {
			return "(anonym object): " + msg;
		}
		return clas.getClass().getSimpleName() + ": " + msg;
	}

    private static Set<String> mAppsCache = null;
    private final static Object mCacheSynchronizator = new Object();

    public static void asyncRefreshAppsCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mCacheSynchronizator) {
                    d(Utils.class.getSimpleName(), "Refreshing apps list.");
                    syncRefreshAppsCache();
                }
            }
        }).start();
    }

    private static void syncRefreshAppsCache() {
        Set<String> blackListedApps = new HashSet<String>();
        // Manually add this app 'de.dfki.appdetox' to black listed apps
        blackListedApps.add("de.dfki.appdetox");
        // Get an PackageManager instance
        PackageManager manager = AppDetoxApplication.getAppContext().getPackageManager();
        // Intent has to have the CATEGORY_LAUNCHER
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        // Here we say add the categories. With this we delimit the
        // search only to applications who can be launched.
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Using the PackageManager instance we get all application with
        // LAUNCHER category
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(mainIntent, 0);
        // Sort this list by display name
        Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(manager));
        Set<String> allAppsInLauncher = new HashSet<String>();
        // Now we are going to add to our package list the packages that are
        // not in the black list, so the main list will have the apps that
        // are allowed.
        for (ResolveInfo ri : availableActivities) {
            String nextAppPkg = ri.activityInfo.applicationInfo.packageName;

            if (!blackListedApps.contains(nextAppPkg)) {
                allAppsInLauncher.add(nextAppPkg);
            }
        }
        mAppsCache = allAppsInLauncher;
    }

    public static Set<String> allAppPackageNamesInLauncher() {
        synchronized (mCacheSynchronizator) {
            if (mAppsCache == null) {
                d(Utils.class.getSimpleName(), "Apps cache miss. Reloading apps list.");
                syncRefreshAppsCache();
            }
            return mAppsCache;
        }
    }

    public static boolean isAppInLauncher(String packageName) {
        synchronized (mCacheSynchronizator) {
            if (mAppsCache == null) {
                d(Utils.class.getSimpleName(), "Apps cache miss. Reloading apps list.");
                syncRefreshAppsCache();
            }
            return mAppsCache.contains(packageName);
        }
    }

    public static void dToast(Object clas, String msg) {
    }

    public static boolean isMusicPlaying() {
        AudioManager am = (AudioManager) AppDetoxApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am.isMusicActive()) {
            return true;
        }
        return false;
    }

    public static int getRingerMode() {
        AudioManager am = (AudioManager) AppDetoxApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode;
    }


}
