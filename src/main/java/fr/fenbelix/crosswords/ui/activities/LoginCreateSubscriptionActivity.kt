package fr.fenbelix.crosswords.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.fragments.LoginCreateSubscriptionFragment

/**
 * Asks a buyer to log in or create an account, so that the subscription bought in the store is
 * linked to it. The "location" extra tells where the purchase started.
 */
class LoginCreateSubscriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same layout as WebViewActivity; the fragment goes into its fragment_container.
        setContentView(R.layout.activity_webview)
        // After recreation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            // The location extra is null when absent and is passed on as is; the tag is the same
            // WEBVIEW_TAG as in WebViewActivity.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, LoginCreateSubscriptionFragment.newInstance(intent.getStringExtra("location")), Commons.WEBVIEW_TAG)
                    .commit()
        }
    }
}
