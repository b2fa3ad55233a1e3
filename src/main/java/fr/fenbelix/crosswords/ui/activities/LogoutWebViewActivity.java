package fr.fenbelix.crosswords.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.ui.fragments.LogoutWebViewFragment;

public class LogoutWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, LogoutWebViewFragment.newInstance(), "webview")
                    .commitAllowingStateLoss();
        }
    }

}
