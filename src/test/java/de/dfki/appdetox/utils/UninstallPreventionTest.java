/*
 * Robolectric test of the device-admin setup behind uninstall prevention. It checks the manifest's
 * single admin receiver, that UninstallPrevention asks for admin rights with the right component
 * and explanation, and that turning prevention off removes an active admin.
 */
package de.dfki.appdetox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.AboutActivity;
import de.dfki.appdetox.ui.activities.DeviceAdminSample;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UninstallPreventionTest {

    @Test
    public void deviceAdminIsAskedForAndTurnedOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Exactly one receiver must answer the admin-enabled broadcast, and it must require
        // BIND_DEVICE_ADMIN.
        List<ResolveInfo> admins = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), PackageManager.GET_META_DATA);
        assertEquals(1, admins.size());
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, admins.get(0).activityInfo.permission);
        // This constructor parses the receiver's admin meta-data and throws if that data is
        // missing or invalid, which is why the test declares Exception.
        DeviceAdminInfo info = new DeviceAdminInfo(app, admins.get(0));
        ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
        assertEquals(admin, info.getComponent());

        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it already has a host activity when it is
        // handed over. The consent request then shows up as started from that activity.
        activity.getFragmentManager().beginTransaction().add(fragment, "settings").commitNow();
        UninstallPrevention prevention = UninstallPrevention.getInstance(activity);
        prevention.userWantsToEnable(fragment);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, consent.getAction());
        assertEquals(admin, consent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.sample_device_admin_explanation),
                consent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        assertFalse(prevention.isDeviceAdminActive());
        // Marks the admin active on the shadow policy manager, standing in for the user accepting
        // the consent screen.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertTrue(prevention.isDeviceAdminActive());
        // Disabling must take the admin off again, as the next assertion checks.
        prevention.userWantsToDisable();
        assertFalse(prevention.isDeviceAdminActive());
    }
}
