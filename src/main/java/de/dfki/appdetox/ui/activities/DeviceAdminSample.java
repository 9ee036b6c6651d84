package de.dfki.appdetox.ui.activities;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that UninstallPrevention asks the user to turn on: while it is active,
 * the app cannot be uninstalled. It uses no policies and reacts to no admin events.
 */
public class DeviceAdminSample extends DeviceAdminReceiver {
}
