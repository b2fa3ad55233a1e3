/*
 * Shows a premium contact landing screen with a close icon and a button that opens a mail
 * composer. A screen event is logged each time the screen starts, and an action event is logged on
 * a button click before the mail is prepared.
 */
package fr.fenbelix.crosswords.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.Utils

class LimitedPremiumActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_limited_premium)

        findViewById<ImageView>(R.id.limited_premium_close).setOnClickListener(this)
        findViewById<TextView>(R.id.limited_premium_button).setOnClickListener(this)
    }

    /**
     * Dispatches by view id; a null view or any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.limited_premium_close -> onBackPressed()
            R.id.limited_premium_button -> {
                Stats.logActionEvent(this, "ClickSendmailButton", null)
                // The body string is formatted with a fixed string, the device model and the
                // current user's id, which is "" when there is no user.
                Utils.sendMail(
                    this,
                    arrayOf("subscriptions@mail.example"),
                    getString(R.string.limited_premium_mail_topic),
                    getString(R.string.limited_premium_mail_body, "1.0.9", Build.MODEL, Commons.user?.id ?: "")
                )
            }
        }
    }

    /**
     * Runs on every start, so coming back from the mail app logs the screen event again.
     */
    override fun onStart() {
        super.onStart()
        Stats.logScreenEvent(this, "PremiumContactLandingView", null)
    }
}
