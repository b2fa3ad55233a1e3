package fr.fenbelix.crosswords.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.fragments.WebViewFragment

/**
 * Shows the page of the "url" extra.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // After recreation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            // A missing url extra reaches the fragment as null. The fragment goes under
            // WEBVIEW_TAG, the tag LoginCreateSubscriptionActivity uses too.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, WebViewFragment.newInstance(intent.getStringExtra(Commons.PARAM_URL)), Commons.WEBVIEW_TAG)
                    .commit()
        }
    }
}
