/*
 * Hosts a SudokuFragment built from a difficulty id and a puzzle number, which come from the
 * intent extras on a fresh start and from the saved bundle after recreation. onNewIntent and
 * getData fill the same three fields, and onCreate must run one of them before it checks
 * difficultyId. The isFromPush flag is saved too, so after a rotation back still leads to the main
 * activity. Immersive mode is applied again on each start and on each configuration change.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.sudoku.SudokuFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class SudokuActivity : AppCompatActivity(), ImmersiveMode {

    private var number = 0
    private var difficultyId: String? = null
    private var isFromPush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sudoku)
        // On a fresh start onNewIntent is called directly to read the launch intent; after
        // recreation the values come from the bundle that onSaveInstanceState wrote, under the
        // same keys.
        if (savedInstanceState == null) onNewIntent(intent)
        else getData(savedInstanceState)
        // With no difficulty id no fragment is placed and the container stays empty.
        if (difficultyId != null)
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, SudokuFragment.newInstance(difficultyId!!, number))
                    .commitAllowingStateLoss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("number", number)
        outState.putString("difficulty_id", difficultyId)
        outState.putBoolean("is_from_push", isFromPush)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        difficultyId = intent?.getStringExtra("difficulty_id")
        // A missing extra gives 0, and so does a null intent through the elvis fallback.
        number = intent?.getIntExtra("number", 0) ?: 0
        isFromPush = intent?.getBooleanExtra("is_from_push", false) ?: false

    }

    private fun getData(data: Bundle?) {
        difficultyId = data?.getString("difficulty_id")
        // Bundle.getInt returns 0 for an absent key, so a missing number also ends up as 0.
        number = data?.getInt("number") ?: 0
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
        // When opened from a push there may be nothing behind this screen, so back opens the main
        // activity and finishes this one instead of the default pop.
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()
        } else super.onBackPressed()
    }

    override fun enableImmersiveMode() {
        // The flags are set only when Utils.hasKitKat is true; otherwise the system bars are left
        // as they are.
        if (Utils.hasKitKat()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
