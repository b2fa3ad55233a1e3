package fr.fenbelix.crosswords.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.ui.activities.MainActivity;

/**
 * Restores subclass state or reads arguments in onCreate, saves that state on the way out, and
 * keeps MainActivity's current tab in step with the fragment shown.
 */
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
        // Subclass state goes into the same bundle, after the fragment's own.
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

    /**
     * A screen popped off MainActivity hands it the tab of the fragment now shown, which is not
     * resumed again when the screen was added on top of it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof MainActivity) {
            Fragment shown = getParentFragmentManager().findFragmentById(R.id.container);
            // The destroyed fragment may still be the one in the container; it then hands no tab
            // over.
            if (shown instanceof BaseFragment && shown != this) {
                ((MainActivity) getActivity()).setCurrentTabId(((BaseFragment) shown).getTabId());
            }
        }
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Tab screens override this; -1 marks any other screen.
     */
    public int getTabId() {
        return -1;
    }

    protected abstract void saveState(Bundle outState);

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract void populateArguments(Bundle arguments);
}
