/*
 * Hosts a SingleCrosswordFragment chosen by family id, crossword id and downloadable type, shown
 * full screen. The ids and a from-push flag are read from the intent on a fresh start, or restored
 * from the bundle that onSaveInstanceState fills. Every intent that onNewIntent handles is also
 * reported through Utils.sendOpenPushStat, and its data URI is passed to Adjust. Back is first
 * offered to the fragment; if the fragment does not handle it and the screen came from a push, the
 * main activity is opened instead.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.adjust.sdk.Adjust

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.fragments.crosswords.SingleCrosswordFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class CrosswordActivity : AppCompatActivity() {
    // Crossword
    private var crosswordId: Int = 0
    private var familyId: Int = 0

    // Push
    private var isFromPush = false

    /**
     * Stays -1 only until an intent with extras is read; an intent whose extras lack the key sets
     * it to 1.
     */
    private var downloadableType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crosswords)
        // After recreation onNewIntent is not called, so the push stat and the Adjust call are not
        // repeated.
        if (savedInstanceState == null) onNewIntent(intent) else getSavedValues(savedInstanceState)
        // Added only on a fresh start; after recreation the fragment manager restores it.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(
                R.id.fragment_container,
                SingleCrosswordFragment.newInstance(familyId,crosswordId, downloadableType),
                CROSSWORD_TAG
            )
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("family_id", familyId)
        outState.putInt("crossword_id", crosswordId)
        outState.putInt("downloadable_type", downloadableType)
        outState.putBoolean("is_from_push", isFromPush)
    }

    private fun getSavedValues(savedInstanceState: Bundle) {
        familyId = savedInstanceState.getInt("family_id")
        crosswordId = savedInstanceState.getInt("crossword_id")
        downloadableType = savedInstanceState.getInt("downloadable_type")
        isFromPush = savedInstanceState.getBoolean("is_from_push")
    }

    /**
     * A later intent updates the fields and reports stats, but it does not replace the fragment on
     * screen.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utils.sendOpenPushStat(intent)
        intent?.data?.let {
            Adjust.getDefaultInstance().appWillOpenUrl(it)
        }
        // An intent carrying only a data URI leaves the fields unchanged, so a fresh start then
        // keeps 0, 0 and -1.
        if (intent?.extras != null) {
            familyId = intent.getIntExtra("family_id", 0)
            crosswordId = intent.getIntExtra("crossword_id", 0)
            downloadableType = intent.getIntExtra("downloadable_type", 1)
            isFromPush = intent.getBooleanExtra("is_from_push", false)
        }
    }

    override fun onStart() {
        super.onStart()
        enableImmersiveMode()
    }

    override fun onBackPressed() {
        // The cast relies on onCreate being the only place that adds a fragment under this tag. A
        // true result from handleBackKey consumes the press.
        if (supportFragmentManager.findFragmentByTag(CROSSWORD_TAG) != null
            && (supportFragmentManager.findFragmentByTag(CROSSWORD_TAG) as SingleCrosswordFragment).handleBackKey()) {
            return
        }
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()
        }
        else super.onBackPressed()
    }

    /**
     * Same flags as the other full-screen activities, applied only from onStart here and only on
     * KitKat or later.
     */
    fun enableImmersiveMode() {
        if (Utils.hasKitKat()) window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    companion object {
        const val CROSSWORD_TAG = "crossword"
    }
}
