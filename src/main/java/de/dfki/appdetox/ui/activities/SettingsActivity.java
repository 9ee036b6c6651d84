/*
 * Shows the settings fragment in the activity's content area. On recreation the framework restores
 * the fragment it added before, so the fragment is only added when there is no saved state.
 */
package de.dfki.appdetox.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.dfki.appdetox.ui.fragments.SettingsFragment;

/**
 * Hosts the settings screen, a framework PreferenceFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
