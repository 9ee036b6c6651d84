/*
 * Checks that the apps list is filled from the launcher apps cache and that a tap on a row reaches
 * the hosting activity through MyAppsFragment.OnAppClickListener. The package manager shadow is
 * taught one launcher activity and the cache is refreshed. Only then is the fragment attached, so
 * its list can load from the cache.
 */
package de.dfki.appdetox.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppsFragmentTest {

    /**
     * Hosting activity that records the last package name the fragment reports as clicked; the
     * fragment relies on its host implementing the listener.
     */
    public static class Host extends FragmentActivity implements MyAppsFragment.OnAppClickListener {
        String clicked;

        @Override
        public void onAppClicked(String appPackageName) {
            clicked = appPackageName;
        }
    }

    @Test
    public void listsTheLauncherAppsAndHandsClicksToTheHost() throws Exception {
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        game.activityInfo.applicationInfo = new ApplicationInfo();
        game.activityInfo.applicationInfo.packageName = "com.example.game";
        // The shadow answers a MAIN/LAUNCHER query with this one activity, so the app list has
        // exactly one entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);
        // As when a package is installed; the list of launcher apps is kept across screens.
        Utils.asyncRefreshAppsCache();
        // The refresh is asynchronous, so the main looper is run until the cache knows the
        // package.
        MainLooper.idleUntil(() -> Utils.isAppInLauncher("com.example.game"));

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MyAppsFragment fragment = new MyAppsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list loads after the commit, so rows are awaited before asserting.
        MainLooper.idleUntil(() -> fragment.getListAdapter().getCount() > 0);

        ListView list = fragment.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.game", ((TextView) row.findViewById(R.id.list_item_app_name)).getText().toString());
        // No usages are stored for the package, so the launch count reads 0.
        assertEquals("Launches: 0", ((TextView) row.findViewById(R.id.list_item_app_startcount)).getText().toString());
        // performItemClick returns true only when an item click listener ran, which here forwards
        // the package name to the host.
        assertTrue(list.performItemClick(row, 0, 0));
        assertEquals("com.example.game", host.clicked);
    }
}
