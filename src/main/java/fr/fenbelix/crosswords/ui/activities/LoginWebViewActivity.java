package fr.fenbelix.crosswords.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.ui.fragments.LoginWebViewFragment;

public class LoginWebViewActivity extends AppCompatActivity {

    private boolean mIsCreateAccount = false;
    private String mLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is read only on a fresh start. After recreation the saved fields are used
        // instead, so they are not overwritten.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else {
            mIsCreateAccount = savedInstanceState.getBoolean("is_create_account");
            mLocation = savedInstanceState.getString("location");
        }

        setContentView(R.layout.activity_webview);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, LoginWebViewFragment.newInstance(mIsCreateAccount, mLocation), "webview")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The fields are updated only when the intent carries extras. Otherwise the previous
        // values stay.
        if (intent.getExtras() != null) {
            mIsCreateAccount = intent.getBooleanExtra("is_create_account", false);
            mLocation = intent.getStringExtra("location");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_create_account", mIsCreateAccount);
        outState.putString("location", mLocation);
    }
}
