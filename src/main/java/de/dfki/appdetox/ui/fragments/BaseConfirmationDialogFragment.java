/*
 * Builds a two-button confirmation dialog, leaving the message and both click reactions to
 * subclasses. onCreateDialog gets the message and button labels from the hook methods, then wires
 * each button to its abstract click hook with the hosting activity. The shared TAG lets callers
 * ask isAlreadyShown before showing another one.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseConfirmationDialogFragment extends DialogFragment {

	public static final String TAG = "CONFIRMATION_DIALOG";

	/**
	 * True for any fragment added under TAG, whatever its subclass, so it only sees dialogs that
	 * were shown with this tag.
	 */
	public static boolean isAlreadyShown(FragmentManager fragmentManager) {
		return fragmentManager.findFragmentByTag(BaseConfirmationDialogFragment.TAG) != null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each label hook is given the activity as Context, so it can resolve string resources.
		builder.setMessage(getConfirmationText(getActivity())).setPositiveButton(getArgPositiveText(getActivity()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onPositiveClick(getActivity());
			}
		}).setNegativeButton(getArgNegativeText(getActivity()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onNegativeClick(getActivity());
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Defaults to the platform OK label; a subclass overrides this only to rename the positive
	 * button.
	 */
	protected String getArgPositiveText(Context context) {
		return context.getString(android.R.string.ok);
	}

	protected String getArgNegativeText(Context context) {
		return context.getString(android.R.string.cancel);
	}

	protected abstract String getConfirmationText(Context context);

	protected abstract void onPositiveClick(Context context);

	protected abstract void onNegativeClick(Context context);

}
