package de.dfki.appdetox.ui.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat

import de.dfki.appdetox.R
import de.dfki.appdetox.data.ForegroundAppProvider
import de.dfki.appdetox.utils.HomeLauncherProvider

/**
 * This view handles the interaction with the required permissions of the app. On Android 11 and above,
 * a notice about the unavailability of the app is shown instead, together with buttons that open further
 * information in the browser. Otherwise, when not all required permissions are granted, buttons on the
 * right side of the blocks are shown, which are used to grant the appropriate permission in the android
 * settings. Granted permissions are shown with check icons at that position.
 */
class PermissionStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * Enum class defining which permission should be requested
     */
    enum class PermissionsScope {
        /**
         * APP covers two rows, app usage and overlay. NOTIFICATION covers only the listener row.
         */
        APP,          // Usage reader
        NOTIFICATION  // Notification Listener
    }

    /**
     * Built lazily, so the provider is only created when the pre-Android 11 path first queries it,
     * never in the editor preview.
     */
    private val foregroundAppProvider: ForegroundAppProvider by lazy {
        ForegroundAppProvider.buildProvider(context)
    }

    /**
     * HomeLauncherProvider is used as a single shared object, not an instance built per view.
     */
    private val homeLauncherProvider: HomeLauncherProvider by lazy {
        HomeLauncherProvider.INSTANCE
    }

    init {
        inflate(context, R.layout.view_permissions_status, this)
        // The scroll child is stretched to at least the viewport height when its content is
        // shorter.
        isFillViewport = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Layout previews skip the refresh because provider and system-service queries need a
        // running app. At runtime the initial state shows only the APP scope rows.
        if (!isInEditMode)
            refreshUI(setOf(PermissionsScope.APP))
    }

    /**
     * This is the main part of the interaction logic of the PermissionStatusView. It will modify the layout
     * according to which permissions are granted/required. Returns true if a permission still has to be
     * granted (always true on Android 11 and above).
     */
    fun refreshUI(requiredPermissions: Set<PermissionsScope>): Boolean {
        // On Android 11 and above, show the static Android11Unavailable layout from the xml file
        // and add learn more buttons to open predefined websites in the browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The Android 11 branch never checks any permission and always reports one as
            // outstanding.
            findViewById<View>(R.id.android11UnavailableContainer).visibility = View.VISIBLE

            findViewById<AppCompatButton>(R.id.android11UnavailablePermissionLearnMoreButton).setOnClickListener {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.android.com/preview/privacy/package-visibility"))
                )
            }

            findViewById<AppCompatButton>(R.id.android11UnavailableReasonLearnMoreButton).setOnClickListener {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://nakedsecurity.sophos.com/2020/03/27/android-apps-are-snooping-on-your-installed-software/"))
                )
            }
            // Callers always see true here, so they never treat setup as complete on these
            // versions.
            return true

        } else { //...running below Android 11
            // The notice is hidden explicitly, so it stays hidden on older versions whatever its
            // visibility in the layout file.
            findViewById<View>(R.id.android11UnavailableContainer).visibility = View.GONE

            // Check if app requires any permissions
            var foregroundAppPermissionRequired = false
            // Each flag stays false unless its scope is requested, the row applies, and access is
            // still missing. The result is their OR.
            var homeLauncherPermissionRequired = false

            // First, we check if the app usage permission is granted. Depending on its status, a check or a button
            // is shown on the permissionsStatusAppUsageEnabledIcon or permissionsStatusAppUsageEnableButton.
            if (requiredPermissions.contains(PermissionsScope.APP) && foregroundAppProvider.requiresPermission()) {
                // Title and description are shown together with whichever of the icon or button
                // applies below.
                findViewById<AppCompatTextView>(R.id.permissionsStatusAppUsageTitle).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.permissionsStatusAppUsageDescription).visibility = View.VISIBLE

                // Check whether permission is granted
                if (!foregroundAppProvider.requiredPermissionGranted()) {
                    // No --> permission was not granted yet
                    foregroundAppPermissionRequired = true
                    // INVISIBLE rather than GONE keeps the slot's space, so the icon and the
                    // button swap in the same place without shifting the text beside them.
                    findViewById<AppCompatImageView>(R.id.permissionsStatusAppUsageEnabledIcon).visibility = View.INVISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusAppUsageEnableButton).visibility = View.VISIBLE
                    // Listeners are reassigned on every call, so refreshUI can run repeatedly, for
                    // example after returning from settings, without stacking handlers.
                    findViewById<AppCompatButton>(R.id.permissionsStatusAppUsageEnableButton).setOnClickListener {
                        foregroundAppProvider.requestPermission()
                    }

                } else {
                    findViewById<AppCompatImageView>(R.id.permissionsStatusAppUsageEnabledIcon).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusAppUsageEnableButton).visibility = View.INVISIBLE
                    // The listener is cleared so a stale click handler cannot request an already
                    // granted permission again.
                    findViewById<AppCompatButton>(R.id.permissionsStatusAppUsageEnableButton).setOnClickListener(null)
                }

            } else { // App usage permission not required
                // All four widgets of a row use GONE when the row does not apply, so it takes no
                // space at all.
                foregroundAppPermissionRequired = false
                findViewById<AppCompatTextView>(R.id.permissionsStatusAppUsageTitle).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.permissionsStatusAppUsageDescription).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.permissionsStatusAppUsageEnableButton).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.permissionsStatusAppUsageEnabledIcon).visibility = View.GONE
            }

            // Second, the overlay permission is checked. Depending on its status, a check or a button
            // is shown on the permissionsStatusOverlayEnabledIcon or permissionsStatusOverlayEnableButton.
            if (requiredPermissions.contains(PermissionsScope.APP) && homeLauncherProvider.requiresPermission()) {
                findViewById<AppCompatTextView>(R.id.permissionsStatusOverlayTitle).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.permissionsStatusOverlayDescription).visibility = View.VISIBLE

                // Check whether permission is granted
                if (homeLauncherProvider.requiredPermissionGranted()) {
                    findViewById<AppCompatImageView>(R.id.permissionsStatusOverlayEnabledIcon).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusOverlayEnableButton).visibility = View.INVISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusOverlayEnableButton).setOnClickListener(null)
                } else { // No --> permission was not granted yet once
                    homeLauncherPermissionRequired = true
                    findViewById<AppCompatImageView>(R.id.permissionsStatusOverlayEnabledIcon).visibility = View.INVISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusOverlayEnableButton).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusOverlayEnableButton).setOnClickListener {
                        homeLauncherProvider.requestPermission()
                    }
                }

            } else { // Overlay permission not required
                homeLauncherPermissionRequired = false
                findViewById<AppCompatTextView>(R.id.permissionsStatusOverlayTitle).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.permissionsStatusOverlayDescription).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.permissionsStatusOverlayEnableButton).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.permissionsStatusOverlayEnabledIcon).visibility = View.GONE
            }

            // Third, we check if the notification listener permission is granted. Depending on its status,
            // a check or a button is shown on the permissionsStatusNotificationsEnabledIcon or
            // permissionsStatusNotificationsEnableButton.
            var notificationPermissionRequired = false // no button is shown - not required yet
            // Below API 26 the notification row is always hidden and never counts as required,
            // even when NOTIFICATION is requested.
            if (requiredPermissions.contains(PermissionsScope.NOTIFICATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // We are running on android Oreo or above (api>=26)
                findViewById<AppCompatTextView>(R.id.permissionsStatusNotificationsTitle).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.permissionsStatusNotificationsDescription).visibility = View.VISIBLE

                // Check whether permission is granted
                val isGranted = NotificationManagerCompat.getEnabledListenerPackages(context)
                    .contains(context.packageName)

                if (!isGranted) { // No --> permission was not granted yet
                    notificationPermissionRequired = true
                    findViewById<AppCompatImageView>(R.id.permissionsStatusNotificationsEnabledIcon).visibility = View.INVISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusNotificationsEnableButton).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusNotificationsEnableButton).setOnClickListener {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                            // The view's context need not be an Activity, and starting an activity
                            // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
                            // existing flags are OR-ed in, not replaced.
                            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                    }

                } else {
                    findViewById<AppCompatImageView>(R.id.permissionsStatusNotificationsEnabledIcon).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusNotificationsEnableButton).visibility = View.INVISIBLE
                    findViewById<AppCompatButton>(R.id.permissionsStatusNotificationsEnableButton).setOnClickListener(null)
                }

            } else { // Notification listener permission not required
                notificationPermissionRequired = false
                findViewById<AppCompatTextView>(R.id.permissionsStatusNotificationsTitle).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.permissionsStatusNotificationsDescription).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.permissionsStatusNotificationsEnableButton).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.permissionsStatusNotificationsEnabledIcon).visibility = View.GONE
            }

            // Is one of the above permissions not yet granted once?
            return (foregroundAppPermissionRequired ||
                    homeLauncherPermissionRequired  ||
                    notificationPermissionRequired)
        }
    }
}
