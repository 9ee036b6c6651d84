/*
 * Opens the settings screen from the main menu and checks that changing its preferences writes
 * through to SettingsPersistence. The about item is clicked first and its intent consumed, so the
 * next started intent is the one for settings. The settings activity is then built from that
 * intent, and a separate SettingsPersistenceImpl listens for changes while four preferences are
 * set. Last, the passcode entries are checked for the state with no passcode set.
 */
package de.dfki.appdetox.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.SwitchPreference;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.ui.activities.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void theMenuOpensTheSettingsWhoseChangesReachSettingsPersistence() throws Exception {
        MainActivity main = RulesFragmentTest.launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The class is taken from the intent by name and built with that intent, so the activity
        // the menu targets starts the way the menu would start it.
        android.app.Activity settings = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the platform fragment manager, because these are android.preference preferences.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        SettingsPersistence persistence = new SettingsPersistenceImpl(RuntimeEnvironment.getApplication());
        List<String> changed = new ArrayList<>();
        // The listener records changed keys in order, so the final list shows each of the four
        // changes was reported once and in sequence.
        persistence.setChangeListener(changed::add);
        ListPreference expired = (ListPreference) fragment.findPreference(SettingsPersistence.KEY_USAGE_TIME_EXPIRED_ACTION);
        assertEquals("Do nothing", expired.getSummary().toString());
        // Setting the value both stores it, as read back through persistence, and changes the
        // summary from "Do nothing" to the entry for "1".
        expired.setValue("1");
        assertEquals("1", persistence.getUsageTimeExpiredAction());
        assertEquals("Show a notification", expired.getSummary().toString());
        ((SwitchPreference) fragment.findPreference(SettingsPersistence.KEY_SHOW_PAUSE_BUTTON)).setChecked(false);
        assertFalse(persistence.shouldShowPauseButton());
        ((SwitchPreference) fragment.findPreference(SettingsPersistence.KEY_NOTIFY_REMAINING_LAUNCHES)).setChecked(false);
        assertFalse(persistence.shouldNotifyRemainingLaunches());
        ((SwitchPreference) fragment.findPreference(SettingsPersistence.KEY_NOTIFY_REMAINING_USAGE_TIME)).setChecked(false);
        assertFalse(persistence.shouldNotifyRemainingUsageTime());
        assertEquals(List.of(SettingsPersistence.KEY_USAGE_TIME_EXPIRED_ACTION, SettingsPersistence.KEY_SHOW_PAUSE_BUTTON,
                SettingsPersistence.KEY_NOTIFY_REMAINING_LAUNCHES, SettingsPersistence.KEY_NOTIFY_REMAINING_USAGE_TIME), changed);

        // without a passcode, only turning it on is offered
        SwitchPreference passcode = (SwitchPreference) fragment.findPreference(settings.getString(R.string.pref_key_passcode_toggle));
        // With no passcode set, the toggle offers to turn it on and the entry for changing it is
        // disabled.
        assertEquals(settings.getString(R.string.passcode_turn_on), passcode.getTitle().toString());
        assertTrue(passcode.isEnabled());
        assertFalse(fragment.findPreference(settings.getString(R.string.pref_key_change_passcode)).isEnabled());
    }
}
