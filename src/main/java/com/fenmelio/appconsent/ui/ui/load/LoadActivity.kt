package com.fenmelio.appconsent.ui.ui.load

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.ui.introduction.IntroductionActivity

/**
 * Start of the notice: loads the consent, then opens the introduction.
 */
internal class LoadActivity : AppConsentActivity(R.layout.activity_load) {
    companion object {
        // A new task, since the app may start it from a context that is no activity.
        fun getStartIntent(context: Context, force: Boolean) = Intent(context, LoadActivity::class.java)
            .putExtra(EXTRA_FORCE, force).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The introduction opens only once loading is done, and this screen then closes so back
        // skips it.
        load(appConsentCore::needUserConsents) {
            startActivity(IntroductionActivity.getStartIntent(this))
            finish()
        }
    }
}
