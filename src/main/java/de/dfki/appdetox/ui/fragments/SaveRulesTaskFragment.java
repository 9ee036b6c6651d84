package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.logging.Tracker;
import de.dfki.appdetox.rules.DetoxRule;

/**
 * Retained, UI-less fragment that saves a copy of the template rule for each selected application
 * on a background task. Progress reaches whichever activity is currently attached.
 */
public class SaveRulesTaskFragment extends Fragment {

	private DetoxRule mTemplateRule;
	private String[] mApplications;
	private int mMode;

	// Callback interface through which the fragment can report the
	// task's progress and results back to the Activity.
	public interface SaveRulesTaskCallbacks {
		void onPreExecute(int count);

		void onProgressUpdate(int processed);

		void onCancelled();

		void onPostExecute();
	}

	private SaveRulesTaskCallbacks mCallbacks;

	/**
	 * Hold a reference to the parent Activity so we can report the task's
	 * current progress and results. The Android framework will pass us a
	 * reference to the newly created Activity after each configuration change.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The callback is re-bound here after each configuration change. The running task then
			// reports to the new activity.
			mCallbacks = (SaveRulesTaskCallbacks) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SaveRulesTaskCallbacks");
		}
	}

	/**
	 * Set the callback to null so we don't accidentally leak the activity
	 * instance.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	/**
	 * This method will only be called once when the retained Fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		// Create and execute the background task. Because the fragment is retained, onCreate runs
		// once, so the task is started only once. A fragment that Android recreates after the
		// process died has no applications to save, so it starts none.
		if (mApplications != null) {
			SaveRulesAsyncTask rulesListTask = new SaveRulesAsyncTask(mMode);
			rulesListTask.execute();
		}
	}

	public SaveRulesTaskFragment() {
	}

	public SaveRulesTaskFragment(String[] selectedApplications,
			DetoxRule templateRule, int mode) {
		mTemplateRule = templateRule;
		mApplications = selectedApplications;
		mMode = mode;
	}

	/**
	 * A background task that saves a copy of the template rule for each
	 * selected application.
	 */
	private class SaveRulesAsyncTask extends AsyncTask<Void, Integer, Void> {

		private int mMode;

		public SaveRulesAsyncTask(int mode) {
			mMode = mode;
		}

		@Override
		protected void onPreExecute() {
			if (mCallbacks != null) {
				// Example: 3 applications report 3 here, then progress 1, 2 and 3.
				mCallbacks.onPreExecute(mApplications.length);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			int processed = 0;
			
			// modes 3 and 4 create notification rules, available from Android O on
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (mMode == 3 || mMode == 4)) {
				// One template object is reused. Its app is replaced and _id is cleared before
				// each insert, so every application gets its own new rule.
				for (String selectedApp : mApplications) {
					mTemplateRule.setApp(selectedApp);
					mTemplateRule._id = null;

					NotificationRuleDAO.insert(mTemplateRule);
					
					processed++;
					// Both processed and total are published, but onProgressUpdate only forwards
					// values[0].
					publishProgress(processed, mApplications.length);
				}
			} else {
				for (String selectedApp : mApplications) {
					mTemplateRule.setApp(selectedApp);
					mTemplateRule._id = null;

					RulesDAO.insert(mTemplateRule);
					
					processed++;
					publishProgress(processed, mApplications.length);
					// Only rules created in this branch are reported to the Tracker.
					Tracker.ruleCreated(mTemplateRule);
				}
			}

			return null;
		}

		/**
		 * Reports the cancellation of the task to the attached activity.
		 * 
		 * @see AsyncTask#cancel(boolean)
		 */
		@Override
		protected void onCancelled() {
			if (mCallbacks != null) {
				mCallbacks.onCancelled();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Callbacks can be null between detach and the next attach. Updates in that gap are
			// dropped.
			if (mCallbacks != null) {
				mCallbacks.onProgressUpdate(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mCallbacks != null) {
				mCallbacks.onPostExecute();
			}
		}

	}
}
