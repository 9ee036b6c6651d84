/*
 * Wraps a ListFragment's own view in a FrameLayout, with a PermissionStatusView stacked over it at
 * full size. On each resume, the scopes that the subclass supplies are passed to the status view.
 * If its refresh returns true, the status view is shown and the list is hidden; otherwise the
 * status view is removed from layout and the list is shown.
 */
package de.dfki.appdetox.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.fragment.app.ListFragment
import de.dfki.appdetox.ui.views.PermissionStatusView
import de.dfki.appdetox.ui.views.PermissionStatusView.PermissionsScope

/**
 * A ListFragment that takes into account the PermissionStatusView
 */
abstract class PermissionsListFragment : ListFragment() {

    private var guardedRootView: View? = null
    private lateinit var permissionStatusView: PermissionStatusView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = FrameLayout(context)
        // The default ListFragment view is kept so that onResume can toggle its visibility.
        guardedRootView = super.onCreateView(inflater, container, savedInstanceState)
        layout.addView(guardedRootView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        permissionStatusView = PermissionStatusView(context)
        layout.addView(permissionStatusView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layout.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        return layout
    }

    override fun onResume() {
        super.onResume()
        // INVISIBLE keeps the list's layout space while the status view covers it, while GONE
        // takes the status view out of layout.
        if (permissionStatusView.refreshUI(getPermissionsScopes())) {
            permissionStatusView.visibility = View.VISIBLE
            guardedRootView?.visibility = View.INVISIBLE
        } else {
            permissionStatusView.visibility = View.GONE
            guardedRootView?.visibility = View.VISIBLE
        }
    }

    /**
     * This is queried on every resume, so the status view reflects the current scope set each
     * time.
     */
    abstract fun getPermissionsScopes(): Set<PermissionsScope>
}
