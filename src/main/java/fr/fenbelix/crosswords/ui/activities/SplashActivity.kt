package fr.fenbelix.crosswords.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

/**
 * Shows the splash screen for a fixed delay, then opens the main activity, and counts launches so
 * it can report the second and third one.
 */
class SplashActivity : AppCompatActivity() {

    private val closeRunnable = Runnable {
        ActivityHelper.openMainActivity(this)
        finish()
    }

    var closeHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The launch intent is handled, and the launch counted, only on a fresh start, so the URL
        // and push stats are not sent again and a rotation is not counted as a launch.
        if (savedInstanceState == null) {
            onNewIntent(intent)
        } else {
            return
        }
        // The stored count is incremented once per launch; only the values 2 and 3 send an event.
        val launches = getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getInt("fr.fenbelix.crosswords.prefs_save.number_of_launches", 0) + 1
        getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).edit().putInt("fr.fenbelix.crosswords.prefs_save.number_of_launches", launches).apply()
        when (launches) {
            2 -> {
                Adjust.trackEvent(AdjustEvent("e72h7b")) // 2e lancement
            }
            3 -> {
                Adjust.trackEvent(AdjustEvent("bb8nu6")) // 3e lancement
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.data != null)
            Adjust.getDefaultInstance().appWillOpenUrl(intent.data)
        Utils.sendOpenPushStat(intent)
    }

    override fun onStart() {
        super.onStart()
        // Posted on every start and removed on stop, so leaving the app before 4000 ms cancels the
        // jump to the main activity, and coming back restarts the full delay.
        closeHandler.postDelayed(closeRunnable, 4000)
        Stats.logScreenEvent(this, "SplashscreenView", null)
    }

    override fun onStop() {
        super.onStop()
        closeHandler.removeCallbacks(closeRunnable)
    }
}
