/*
 * Decides when to show a rate-the-app prompt and keeps all its state in one private
 * shared-preferences file: a used flag, the last-shown time, a show-on-start flag, the last play
 * time and a play count. sevenLettersFinished records each finished game and sets show-on-start
 * after a streak of quick plays. canShowOnStart reads that flag and resets it, while
 * canShowAfterGame looks only at the used flag and the time gap. Both checks store the current
 * time as last-shown when they return true, so a true result counts as a showing. openGooglePlay
 * sets the used flag, after which neither check returns true again.
 */
package fr.fenbelix.crosswords.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import fr.fenbelix.crosswords.data.stats.Stats
import java.util.concurrent.TimeUnit

object RateMeUtils {
    /**
     * There must be at least 7 days (604,800,000 ms) between two prompts, whether they are shown
     * on start or after a game.
     */
    private val MINIMAL_TIME_BETWEEN_SHOWING: Long = TimeUnit.DAYS.toMillis(7)
    /**
     * A play more than 30 minutes (1,800,000 ms) after the previous one starts a new streak.
     */
    private val MAXIMAL_TIME_BETWEEN_PLAYING: Long = TimeUnit.MINUTES.toMillis(30)

    fun canShowOnStart(context: Context?): Boolean {
        var show = false

        context?.let {
            val sp = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            if (!sp.getBoolean("fr.fenbelix.crosswords.prefs_save.rate_me_used", false) &&
                sp.getBoolean("fr.fenbelix.crosswords.prefs_save.show_on_start", false)) {
                val now = System.currentTimeMillis()
                // When nothing has been shown yet, the default 0 makes the threshold 7 days after
                // the epoch, so the first check passes.
                if (sp.getLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_shown", 0) + MINIMAL_TIME_BETWEEN_SHOWING < now) {
                    show = true;
                    sp.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.show_on_start", false)
                        .putLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_shown", now)
                        .apply();
                }
            }

            // The flag is cleared on every start that shows nothing, so a start inside the 7-day
            // window drops it and a new streak has to set it again.
            if (!show) {
                sp.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.show_on_start", false).apply();
            }
        }
        // A null context gives false and writes nothing.
        return show
    }

    /**
     * This check ignores show_on_start and leaves it unchanged. Because it shares
     * rate_me_last_shown, a prompt shown after a game also blocks the start prompt for 7 days.
     */
    fun canShowAfterGame(context: Context?): Boolean {
        var show = false

        context?.let {
            val sp = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            if (!sp.getBoolean("fr.fenbelix.crosswords.prefs_save.rate_me_used", false)) {
                val now = System.currentTimeMillis()
                if (sp.getLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_shown", 0) + MINIMAL_TIME_BETWEEN_SHOWING < now) {
                    show = true
                    sp.edit()
                        .putLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_shown", now)
                        .apply()
                }
            }
        }
        return show
    }

    fun sevenLettersFinished(context: Context?) {
        context?.let {
            val sp = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastPlay = sp.getLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_play", 0)
            var nb = sp.getInt("fr.fenbelix.crosswords.prefs_save.number_of_plays", 0)
            // Plays in close succession are counted; from the third one the prompt is shown on next start
            val showOnStart = if (lastPlay + MAXIMAL_TIME_BETWEEN_PLAYING > now) {
                nb += 1
                nb >= 3
            } else {
                nb = 1
                false
            }

            // show_on_start is rewritten on every play, so a later play after a long gap clears a
            // flag the previous streak had set.
            sp.edit()
                .putBoolean("fr.fenbelix.crosswords.prefs_save.show_on_start", showOnStart)
                .putLong("fr.fenbelix.crosswords.prefs_save.rate_me_last_play", now)
                .putInt("fr.fenbelix.crosswords.prefs_save.number_of_plays", nb)
                .apply()
        }
    }

    fun openGooglePlay(context: Context?) {
        context?.let {
            Stats.logActionEvent(context, "RateApp", null)
            // The used flag is saved before the store opens, so the prompt stays off even if the
            // user never rates.
            context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save",  Context.MODE_PRIVATE)
                .edit()
                .putBoolean("fr.fenbelix.crosswords.prefs_save.rate_me_used", true)
                .apply()
            try {
                // The market URI needs a store app to handle it. If none is installed,
                // ActivityNotFoundException switches to the web address. An exception from that
                // second start is not caught.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fr.fenbelix.crosswords")))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=fr.fenbelix.crosswords")))
            }
        }
    }
}
