/*
 * Wraps the device policy service for one admin component, DeviceAdminSample, letting callers ask
 * the user to activate it, deactivate it, or check whether it is active.
 */
package de.dfki.appdetox.utils;

import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.DeviceAdminSample;

public class UninstallPrevention {

    private static UninstallPrevention instance;

    private final Context context;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdminSample;

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context
     * argument.
     */
    public static synchronized UninstallPrevention getInstance(Context context) {
        if(instance == null) {
            instance = new UninstallPrevention(context);
        }
        return instance;
    }

    private UninstallPrevention(Context context) {
        // Keeps only the application context, so this long-lived singleton does not retain a
        // caller's activity.
        this.context = context.getApplicationContext();
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(context, DeviceAdminSample.class);
    }

    /**
     * Only opens the system confirmation screen; the user's choice is not reported back, so check
     * isDeviceAdminActive afterwards.
     */
    public void userWantsToEnable(Fragment fragment) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                context.getString(R.string.sample_device_admin_explanation));
        fragment.startActivity(intent);
    }

    public void userWantsToDisable() {
        mDPM.removeActiveAdmin(mDeviceAdminSample);
    }

    public boolean isDeviceAdminActive() {
        return mDPM.isAdminActive(mDeviceAdminSample);
    }
}
