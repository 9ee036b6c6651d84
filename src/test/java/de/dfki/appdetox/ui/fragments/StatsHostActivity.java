package de.dfki.appdetox.ui.fragments;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/** Test-only host for the statistics fragments: a toolbar for their menus and their callbacks noted. */
public class StatsHostActivity extends AppCompatActivity implements
        MostUsedAppsFragment.OnMostUsedAppFragmentListener, AppLaunchesFragment.OnAppLaunchClickListener,
        AppStatsFragment.AppStatsFragmentListener {

    private final int containerId = android.view.View.generateViewId();
    Toolbar toolbar;
    String lastCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        root.addView(toolbar);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        setSupportActionBar(toolbar);
    }

    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
    }

    @Override public void onMostUsedAppClick(String packageName) {
        lastCall = "stats " + packageName;
    }

    @Override public void onOpenRecentAppsClick() {
        lastCall = "recent";
    }

    @Override public void onAppLaunchClick(long launchId, String packageName) {
        lastCall = "launch " + packageName;
    }

    @Override public void onAppStatsAddRuleClick(String packageName) {
        lastCall = "add rule " + packageName;
    }
}
