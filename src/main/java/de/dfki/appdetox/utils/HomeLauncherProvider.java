/*
 * Singleton that starts the home screen and keeps a lazily built set of package names whose
 * activities handle the MAIN intent with the HOME category. getHomeLanchers builds the set on
 * first use. asyncRefreshHomeLanchers rebuilds it on a new thread. Both hold the same lock, so a
 * reader never sees a set that is being filled. The overlay-permission methods report and request
 * what starting the home screen from the background needs.
 */
package de.dfki.appdetox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;

/**
 * Caches package names of apps whose activities handle MAIN with the HOME category, and can start
 * the home screen. Starting the home screen from the background needs the overlay permission,
 * which the members below check and request.
 */
public class HomeLauncherProvider {
	/**
	 * Created when the class loads, and that is also when the application context is captured.
	 */
	public static final HomeLauncherProvider INSTANCE = new HomeLauncherProvider();

	/**
	 * Guards every read and rebuild of mHomeLaunchers.
	 */
	private final Object mHomeLauncherSynchronizator = new Object();
	private HashSet<String> mHomeLaunchers = null;

	private final Context mApplicationContext = AppDetoxApplication.getAppContext();
	private final Intent mHomeLauncherIntent = new Intent(Intent.ACTION_MAIN);	
	
	public static HomeLauncherProvider getInstance() {
		return INSTANCE;
	}

	private HomeLauncherProvider() {
		super();
		mHomeLauncherIntent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is required to start an activity from a non-activity context; NO_ANIMATION
		// suppresses the transition.
		mHomeLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}
	
	public boolean requiresPermission() {
		// The overlay permission is granted at runtime only from API 23 (M); on older levels it
		// counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public boolean requiredPermissionGranted() {
		return !requiresPermission() || Settings.canDrawOverlays(mApplicationContext);
	}

	public void requestPermission() {
		try {
			// Opens the system overlay-permission page for this package; any failure is logged
			// instead of thrown.
			mApplicationContext.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + mApplicationContext.getPackageName()))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Utils.e(this, "requestOverlayPermission: " + e.getMessage());
		}
	}

	public void launchHomeLauncher() {
		mApplicationContext.startActivity(mHomeLauncherIntent);
	}
	
	@NonNull public HashSet<String> getHomeLanchers() {
		synchronized (mHomeLauncherSynchronizator) {
			// Lazy first build; later calls return the cached set until a refresh replaces it.
			if (mHomeLaunchers == null) {
				syncRefreshHomeLaunchers();
			}
			return mHomeLaunchers;
		}
	}
	
	public void asyncRefreshHomeLanchers() {
		new Thread(new Runnable() {
			@Override public void run() {
				synchronized (mHomeLauncherSynchronizator) {
					syncRefreshHomeLaunchers();
				}
			}
		}).start();
	}
	
	private void syncRefreshHomeLaunchers() {
		PackageManager manager = mApplicationContext.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(mHomeLauncherIntent, 0);
		// A new set is assigned and not cleared, so a set already returned to a caller is not
		// changed by a refresh.
		mHomeLaunchers = new HashSet<>();
		int i = 0;
		int size = infos.size();
		for (; i < size; ++i) {
			// Entries without activity info or with an empty package name are skipped; a package
			// with several home activities appears once in the set.
			if (infos.get(i).activityInfo != null) {
				String packageName = infos.get(i).activityInfo.packageName;
				if (!TextUtils.isEmpty(packageName)) {
					mHomeLaunchers.add(packageName);
				}
			}
		}
	}
}
