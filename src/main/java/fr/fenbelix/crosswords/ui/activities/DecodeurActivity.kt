/*
 * Hosts a DecodeurFragment built from a category id, category name, position and quote count,
 * shown full screen. These values and a from-push flag come from the intent on a fresh start, or
 * from the bundle that onSaveInstanceState writes after recreation. onNewIntent also reports push
 * opens and passes any data URI to Adjust. Back is offered to the fragment first, and a push
 * launch that falls through opens the main activity.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.adjust.sdk.Adjust

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.fragments.decodeur.DecodeurFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class DecodeurActivity : AppCompatActivity() {
    private var categoryId: Int = 0

    // Push
    private var isFromPush = false

    /**
     * position and totalQuotes are only carried through to the fragment and the saved state; this
     * activity never reads them otherwise.
     */
    private var position: Int = 0
    private var totalQuotes: Int = 0
    private var categoryName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decodeur)
        // The fragment is added only on a fresh start, so intents received later update these
        // fields without changing what is shown.
        if (savedInstanceState == null) onNewIntent(intent) else getSavedValues(savedInstanceState)
        // Added only on a fresh start; after recreation the fragment manager restores it.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(
                R.id.fragment_container,
                DecodeurFragment.newInstance(categoryId, categoryName, position, totalQuotes),
                DECODEUR_TAG
            )
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("category_id", categoryId)
        outState.putString("category_name", categoryName)
        outState.putInt("position", position)
        outState.putInt("total_quotes", totalQuotes)
        outState.putBoolean("is_from_push", isFromPush)
    }

    private fun getSavedValues(savedInstanceState: Bundle) {
        categoryId = savedInstanceState.getInt("category_id")
        // The "" default keeps the non-null field from taking a null when the key is missing.
        categoryName = savedInstanceState.getString("category_name", "")
        position = savedInstanceState.getInt("position")
        totalQuotes = savedInstanceState.getInt("total_quotes")
        isFromPush = savedInstanceState.getBoolean("is_from_push")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utils.sendOpenPushStat(intent)
        intent?.data?.let {
            Adjust.getDefaultInstance().appWillOpenUrl(it)
        }
        // Without extras the fields keep their values, which on a fresh start are 0, "", 0, 0 and
        // false.
        if (intent?.extras != null) {
            categoryId = intent.getIntExtra("category_id", 0)
            // getStringExtra returns null for a missing key, so the name falls back to "".
            categoryName = intent.getStringExtra("category_name") ?: ""
            position = intent.getIntExtra("position", 0)
            totalQuotes = intent.getIntExtra("total_quotes", 0)
            isFromPush = intent.getBooleanExtra("is_from_push", false)
        }
    }

    override fun onStart() {
        super.onStart()
        enableImmersiveMode()
    }

    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(DECODEUR_TAG) != null
            && (supportFragmentManager.findFragmentByTag(DECODEUR_TAG) as DecodeurFragment).handleBackKey()) {
            return
        }
        if (isFromPush) {
            ActivityHelper.openMainActivity(this)
            finish()
        }
        else super.onBackPressed()
    }

    fun enableImmersiveMode() {
        // Applied from onStart and only on KitKat or later; the flags hide the status and
        // navigation bars in sticky immersive mode.
        if (Utils.hasKitKat()) window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    companion object {
        const val DECODEUR_TAG = "decodeur"
    }
}
