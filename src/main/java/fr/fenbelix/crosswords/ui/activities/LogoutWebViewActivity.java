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

        // The fragment is added on every onCreate, including after recreation.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, LogoutWebViewFragment.newInstance(), "webview")
                .commitAllowingStateLoss();
    }

}
