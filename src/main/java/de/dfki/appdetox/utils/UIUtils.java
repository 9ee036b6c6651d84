/*
 * Shared UI helpers: toasts shown on the application context, app icons and names looked up
 * through the PackageManager, and localized duration strings. Icons are kept in an LRU cache
 * measured in bytes, created on first use and dropped by clearAppIconsCache. The duration
 * formatters split milliseconds into units and pass them to getDaysHoursMinutesSecondsString,
 * which uses plural resources and leaves out zero parts.
 */
package de.dfki.appdetox.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.collection.LruCache;

import de.dfki.appdetox.R;

public class UIUtils {

    /**
     * Null until the first getIconForApp call, and null again after clearAppIconsCache.
     */
    private static ThumbnailCache mAppIconsCache;


    public static void shortToast(String msg) {
        boolean short_toast = true;
        int duration = short_toast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(AppDetoxApplication.getAppContext(), msg, duration).show();
    }

    public static void longToast(String msg) {
        boolean short_toast = false;
        int duration = short_toast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(AppDetoxApplication.getAppContext(), msg, duration).show();
    }

    public static void shortToastNotYetImplemented(Context c) {
        Toast.makeText(c, "Not yet implemented ;-)", Toast.LENGTH_SHORT).show();
    }

    private static void initAppIconsCache() {
        ActivityManager am = (ActivityManager) AppDetoxApplication.getStaticSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // The budget is one eighth of the memory class in bytes; for example a memory class of 64
        // MB gives 8388608 bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mAppIconsCache = new ThumbnailCache(cacheSize);
    }

    public static void removeFromAppIconsCache(String pkgName) {
        if (mAppIconsCache != null) {
            mAppIconsCache.remove(pkgName);
        }
    }

    public static void clearAppIconsCache() {
        if (mAppIconsCache != null) {
            mAppIconsCache.evictAll();
            // Setting the field to null makes the next getIconForApp build a new cache sized from
            // the current memory class.
            mAppIconsCache = null;
        }
    }

    public static Drawable getIconForApp(String packageName) {
        if (mAppIconsCache == null) {
            initAppIconsCache();
        }
        Drawable cachedDrawable = mAppIconsCache.get(packageName);
        if (cachedDrawable != null) {
            return cachedDrawable;
        }
        Context appContext = AppDetoxApplication.getAppContext();
        try {
            cachedDrawable = appContext.getPackageManager().getApplicationIcon(packageName);
            // Only bitmap-backed icons are cached, because the cache's size is measured in bitmap
            // bytes. Other drawables are returned but loaded again on every call.
            if (cachedDrawable instanceof BitmapDrawable) {
                mAppIconsCache.put(packageName, (BitmapDrawable) cachedDrawable);
            }
            return cachedDrawable;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled or unknown package yields null, so callers must handle a missing
            // icon.
            return null;
        }
    }

    public static String getNameOfApp(String packageName) {
        final PackageManager pm = AppDetoxApplication.getAppContext().getPackageManager();
        try {
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            final String appname = ai.loadLabel(pm).toString();
            // A label equal to the package name usually means no real label was set, so the
            // launcher activity's own label resource is tried next.
            if (!packageName.equals(appname)) {
                return appname;
            } else {
                // Try harder
                final Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
                if( mainIntent != null  && mainIntent.getComponent() != null) {
                    final int labelRes = pm.getActivityInfo(mainIntent.getComponent(), PackageManager.GET_META_DATA).labelRes;
                    if( labelRes > 0 ) {
                        final CharSequence label = pm.getText(packageName, labelRes, null);
                        if( label != null ) {
                            return label.toString();
                        }
                    }
                }
                return appname;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // An unknown package falls back to its package name, so this never returns null.
            return packageName;
        }
    }

    /**
     * Compute the number of days/hours/minutes in this timespan for displaying
     * in the UI.
     *
     * @param timespanInMilliseconds Total timespan in milliseconds
     */
    public static String getDaysHoursMinutesString(long timespanInMilliseconds) {
        // Whole units are taken off in turn and seconds are dropped; for example 90061000 ms gives
        // 1 day, 1 hour and 1 minute.
        int days = (int) (timespanInMilliseconds / (1000 * 60 * 60 * 24));
        timespanInMilliseconds %= (1000 * 60 * 60 * 24);
        int hours = (int) (timespanInMilliseconds / (1000 * 60 * 60));
        timespanInMilliseconds %= (1000 * 60 * 60);
        int minutes = (int) (timespanInMilliseconds / (1000 * 60));
        String result = getDaysHoursMinutesSecondsString(days, hours, minutes, 0);
        // Spans under one minute produce only empty parts, so a "< 1 minute" style string is shown
        // instead of nothing.
        return result.isEmpty() ? "< " + getNonZeroPluralString(R.plurals.minutes, 1) : result;
    }

    public static String getHoursMinutesString(long timespanInMilliseconds) {
        int hours = (int) (timespanInMilliseconds / (1000 * 60 * 60));
        timespanInMilliseconds %= (1000 * 60 * 60);
        int minutes = (int) (timespanInMilliseconds / (1000 * 60));
        String result = getDaysHoursMinutesSecondsString(0, hours, minutes, 0);
        return result.isEmpty() ? "< " + getNonZeroPluralString(R.plurals.minutes, 1) : result;
    }

    public static String getMinutes(long timespanInMilliseconds) {
        if (timespanInMilliseconds == 0) {
            // An exact zero gets the plural for zero minutes. Any positive span under a minute
            // falls to the "<" form below.
            return AppDetoxApplication.getStaticResources().getQuantityString(R.plurals.minutes, 0, 0);
        } else {
            int minutes = (int) (timespanInMilliseconds / (1000 * 60));
            String result = getDaysHoursMinutesSecondsString(0, 0, minutes, 0);
            return result.isEmpty() ? "< " + getNonZeroPluralString(R.plurals.minutes, 1) : result;
        }
    }

    public static String getMinutesSeconds(long timespanInMilliseconds) {
        int minutes = (int) (timespanInMilliseconds / (1000 * 60));
        timespanInMilliseconds %= (1000 * 60);
        int seconds = (int) (timespanInMilliseconds / 1000);
        String result = getDaysHoursMinutesSecondsString(0, 0, minutes, seconds);
        // Spans under one second show a "<" form with the one-second plural.
        return result.isEmpty() ? "< " + getNonZeroPluralString(R.plurals.seconds, 1) : result;
    }

    public static String getDaysHoursMinutesSecondsString(int days, int hours, int minutes, int seconds) {
        String dayS = getNonZeroPluralString(R.plurals.days, days);
        String hourS = getNonZeroPluralString(R.plurals.hours, hours);
        String minuteS = getNonZeroPluralString(R.plurals.minutes, minutes);
        String secondS = getNonZeroPluralString(R.plurals.seconds, seconds);
        // A space goes before a part only when that part is non-zero and some larger part was
        // non-zero; for example days 1, hours 0 and minutes 5 give the day string, one space, then
        // the minute string.
        return dayS + (days > 0 && hours > 0 ? " " : "")
                + hourS + ((hours > 0 || days > 0) && minutes > 0 ? " " : "")
                + minuteS + ((hours > 0 || days > 0 || minutes > 0) && seconds > 0 ? " " : "")
                + secondS;
    }

    public static String getNonZeroPluralString(int pluralId, int quantity) {
        // Zero and negative quantities give an empty string, so the caller can drop that unit.
        if (quantity > 0) {
            return AppDetoxApplication.getStaticResources().getQuantityString(pluralId, quantity, quantity);
        } else {
            return "";
        }
    }


    public static class ThumbnailCache extends LruCache<String, BitmapDrawable> {
        public ThumbnailCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String data, BitmapDrawable value) {
            final Bitmap bitmap = value.getBitmap();
            // The cache size will be measured in bytes rather than number of items.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

}
