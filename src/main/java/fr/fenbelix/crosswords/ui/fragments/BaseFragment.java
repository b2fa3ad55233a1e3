package fr.fenbelix.crosswords.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.fenbelix.crosswords.ui.activities.MainActivity;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments, as in BaseDialog.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if (getArguments() != null) {
            populateArguments(getArguments());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * The fragment on screen tells MainActivity its tab, -1 for a screen that is no tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentTabId(getTabId());
        }
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public int getTabId() {
        return -1;
    }

    protected abstract void saveState(Bundle outState);

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract void populateArguments(Bundle arguments);
}
