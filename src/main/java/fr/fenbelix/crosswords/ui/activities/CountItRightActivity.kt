/*
 * Hosts a CountItRightFragment for one game type in an immersive, full-screen activity. On a fresh
 * start the game type and a from-push flag come from the launching intent, and after recreation
 * they come from the saved bundle, which onSaveInstanceState writes under the same keys. If the
 * screen was opened from a push, back opens the main activity instead of returning.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class CountItRightActivity : AppCompatActivity(), ImmersiveMode {
    private var isFromPush = false
    /**
     * Defaults to 2 here and when the intent lacks the extra. It becomes null only if onNewIntent
     * gets a null intent, and then no fragment is added.
     */
    private var gameType: Int? = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_count_it_right)
        // The launch intent goes through onNewIntent so that it shares one parsing path with later
        // intents.
        if (savedInstanceState == null) onNewIntent(intent) else getData(savedInstanceState)
        // Runs on every creation and uses replace, so after recreation the restored fragment is
        // swapped for a new one built from gameType. commitAllowingStateLoss lets the transaction
        // proceed even after state was saved.
        gameType?.let { gameType ->
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, CountItRightFragment.newInstance(gameType))
                .commitAllowingStateLoss()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later intents only update the fields; the fragment already shown is not rebuilt.
        gameType = intent?.getIntExtra("game_type", 2)
        isFromPush = intent?.getBooleanExtra("is_from_push", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("game_type", gameType ?: 2)
        outState.putBoolean("is_from_push", isFromPush)
    }

    private fun getData(data: Bundle?) {
        // getInt without a default yields 0 for a missing key, not 2, but onSaveInstanceState
        // always writes this key.
        gameType = data?.getInt("game_type")
        isFromPush = data?.getBoolean("is_from_push", false) ?: false
    }

    override fun onStart() {
        super.onStart()
        enableImmersiveMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        enableImmersiveMode()
    }

    /**
     * From a push there may be nothing behind this screen, so the main activity is opened and this
     * one finishes.
     */
    override fun onBackPressed() {
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun enableImmersiveMode() {
        // Below KitKat nothing is changed. The flags hide the status and navigation bars, and the
        // call is repeated in onStart and on every configuration change.
        if (Utils.hasKitKat()) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
