package de.dfki.appdetox.ui.wizardpager.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.model.Page;

/**
 * Base of the wizard's page fragments. The page they edit is looked up by the key argument
 * through the hosting activity's PageFragmentCallbacks; their content sits in a frame that shows
 * the page title.
 */
public abstract class BaseWizardPageFragment extends Fragment {
    private static final String ARG_KEY = "key";

    protected Page mPage;

    protected static BaseWizardPageFragment wrapKeyAsArgument(BaseWizardPageFragment fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPage = ((PageFragmentCallbacks) context).onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_frame, container, false);
        ((TextView) rootView.findViewById(R.id.wizard_page_title)).setText(mPage.getTitle());
        inflater.inflate(getPageContentLayoutResourceId(), (ViewGroup) rootView.findViewById(R.id.wizard_page_content), true);
        return rootView;
    }

    protected abstract int getPageContentLayoutResourceId();
}
