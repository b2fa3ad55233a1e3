package fr.fenbelix.crosswords.ui.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments. Arguments are applied only on first
        // creation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            if (getArguments() != null) {
                populateArguments(getArguments());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    protected abstract void saveState(Bundle outState);

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract void populateArguments(Bundle arguments);
}
