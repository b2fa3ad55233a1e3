/*
 * Hosts a PairsFragment in a full-screen activity and changes what Back does when the screen was
 * opened from a push. onCreate reads the "is_from_push" flag from the launch intent or from the
 * saved bundle, onSaveInstanceState writes it back under the same key, and onBackPressed reads it.
 * Immersive mode is reapplied on start and on every configuration change.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.pairs.PairsFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class PairsActivity : AppCompatActivity(), ImmersiveMode {
    /**
     * True when the launching intent carried "is_from_push"; it survives recreation through the
     * saved bundle.
     */
    private var isFromPush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairs)

        // A null bundle means a fresh launch, so the launch intent goes through onNewIntent;
        // otherwise the flag saved by onSaveInstanceState is used.
        if (savedInstanceState == null) {
            onNewIntent(intent)
        } else {
            getData(savedInstanceState)
        }
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, PairsFragment.newInstance())
                .commitAllowingStateLoss()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        isFromPush = intent?.getBooleanExtra("is_from_push", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_from_push", isFromPush)
    }

    private fun getData(data: Bundle?) {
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
     * When opened from a push, Back starts the main activity and finishes this one instead of the
     * default back handling.
     */
    override fun onBackPressed() {
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets sticky immersive flags, hiding the status and navigation bars, only when
     * Utils.hasKitKat() returns true.
     */
    override fun enableImmersiveMode() {
        if (Utils.hasKitKat()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
