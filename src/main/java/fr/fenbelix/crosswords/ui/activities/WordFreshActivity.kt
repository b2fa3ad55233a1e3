/*
 * Hosts a WordFreshFragment for a game type, which comes from the intent on a fresh start and from
 * the saved bundle after recreation, with 2 used wherever a value is missing. The push flag is
 * kept across recreation so back can return to the main activity. Immersive mode is applied again
 * on each start and on each configuration change.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.wordfresh.WordFreshFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class WordFreshActivity : AppCompatActivity(), ImmersiveMode {

    private var gameType: Int? = 2
    private var isFromPush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_fresh)
        if (savedInstanceState == null) onNewIntent(intent)
        else getData(savedInstanceState)
        // gameType is null only when onNewIntent got a null intent; getIntExtra itself falls back
        // to 2, and the restore path yields 0 if the key is absent.
        if (gameType != null)
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, WordFreshFragment.newInstance(gameType!!))
                    .commitAllowingStateLoss()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // For example, an intent without "game_type" gives 2, but a null intent gives null and no
        // fragment is added.
        gameType = intent?.getIntExtra("game_type", 2)
        isFromPush = intent?.getBooleanExtra("is_from_push", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null game type is saved as 2, so a restored activity always has a value.
        outState.putInt("game_type", gameType ?: 2)
        outState.putBoolean("is_from_push", isFromPush)
    }

    private fun getData(data: Bundle?) {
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

    override fun onBackPressed() {
        // Opened from a push, back starts the main activity and finishes this one rather than
        // simply closing.
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()

        } else super.onBackPressed()
    }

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
