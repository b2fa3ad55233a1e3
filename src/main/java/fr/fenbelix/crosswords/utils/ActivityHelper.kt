/*
 * Starts the app's game, web view, subscription and login screens with explicit intents whose
 * extras use fixed string keys. The game launchers (decodeur, seven letters, sudoku, count it
 * right, word fresh, pairs) first build a bundle of gameLabel, gameType and source and log it
 * through Stats as a "LaunchGame" action. Then they start the activity. The object holds no state,
 * and every method builds a fresh Intent and Bundle on each call. Except for the decodeur, each
 * launcher returns without logging or starting anything when given a null activity or context.
 */
package fr.fenbelix.crosswords.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.CountItRightActivity
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.activities.DecodeurActivity
import fr.fenbelix.crosswords.ui.activities.LimitedPremiumActivity
import fr.fenbelix.crosswords.ui.activities.LoginCreateSubscriptionActivity
import fr.fenbelix.crosswords.ui.activities.LoginWebViewActivity
import fr.fenbelix.crosswords.ui.activities.LogoutWebViewActivity
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.PairsActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.activities.SevenLettersActivity
import fr.fenbelix.crosswords.ui.activities.SudokuActivity
import fr.fenbelix.crosswords.ui.activities.WebViewActivity
import fr.fenbelix.crosswords.ui.activities.WordFreshActivity

object ActivityHelper {

    /**
     * A null activity starts nothing.
     */
    fun openCrosswordsActivity(activity: Activity?, familyId: Int, crosswordId: Int, downloadableType: Int) {
        activity ?: return
        val intent = Intent(activity, CrosswordActivity::class.java)
        // The three ids go in as Int extras, so the receiving side has to read them as Int, not as
        // String.
        intent.putExtra("family_id", familyId)
        intent.putExtra("crossword_id", crosswordId)
        intent.putExtra("downloadable_type", downloadableType)
        activity.startActivity(intent)
    }

    fun openDecodeur(activity: Activity?, categoryId: Int, categoryName: String, position: Int, totalQuotes: Int) {
        val bundle = Bundle()
        bundle.putString("gameLabel", categoryName)
        bundle.putString("gameType", "decodeur")
        bundle.putString("source", "GameHP")
        // Logging comes before the null check below, so Stats.logActionEvent is called even when
        // activity is null and no screen opens. The source is always "GameHP" here, unlike the
        // other game launchers, which take it as a parameter.
        Stats.logActionEvent(activity, "LaunchGame", bundle)

        activity ?: return
        val intent = Intent(activity, DecodeurActivity::class.java)
        intent.putExtra("category_id", categoryId)
        // The category name is sent both to stats as gameLabel and to the activity as an extra.
        intent.putExtra("category_name", categoryName)
        intent.putExtra("position", position)
        intent.putExtra("total_quotes", totalQuotes)
        activity.startActivity(intent)
    }

    fun openWebViewActivity(context: Context?, url: String) {
        // This takes a Context rather than an Activity, so callers outside an activity can use it
        // too.
        context?.let {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    fun openPremiumSubscribeActivity(activity: Activity?, location: String, gameType: String) {
        activity?.let {
            val intent = Intent(activity, PremiumSubscribeActivity::class.java)
            intent.putExtra("location", location)
            // Here "game_type" holds a String, while the seven letters, count it right and word
            // fresh launchers put an Int under the same key.
            intent.putExtra("game_type", gameType)
            activity.startActivity(intent)
        }
    }

    fun openSevenLetters(activity: Activity?, gameType: Int, source: String) {
        activity?.let {
            // The label is used only for stats. Single-player maps to "Entrainement", daily
            // challenge maps to "ChallengeQuotidien", and any other value, unknown ones included,
            // becomes "SeptLettresPlus".
            val gameLabel = when (gameType) {
                Commons.GAME_TYPE_SINGLE_PLAYER -> "Entrainement"
                Commons.GAME_TYPE_DAILY_CHALLANGE -> "ChallengeQuotidien"
                else -> "SeptLettresPlus"
            }

            val bundle = Bundle()
            bundle.putString("gameLabel", gameLabel)
            bundle.putString("gameType", "7_letter")
            bundle.putString("source", source)
            Stats.logActionEvent(activity, "LaunchGame", bundle)

            val intent = Intent(activity, SevenLettersActivity::class.java)
            // The activity gets the raw Int game type, not the derived label.
            intent.putExtra("game_type", gameType)
            activity.startActivity(intent)
        }
    }

    fun openSudoku(activity: Activity?, difficultyId: String, number: Int, source: String) {
        activity?.let {
            val bundle = Bundle()
            // Sudoku logs the fixed label "sudoku" whatever its difficulty, so difficultyId and
            // number reach only the activity, not the stats.
            bundle.putString("gameLabel", "sudoku")
            bundle.putString("gameType", "sudoku")
            bundle.putString("source", source)
            Stats.logActionEvent(activity, "LaunchGame", bundle)

            val intent = Intent(activity, SudokuActivity::class.java)
            intent.putExtra("difficulty_id", difficultyId)
            intent.putExtra("number", number)
            activity.startActivity(intent)
        }
    }

    fun openCountItRightActivity(activity: Activity?, gameType: Int, source: String) {
        activity?.let {
            // Only the daily challenge gets its own label. Every other value, single-player
            // included, is logged as "Entrainement".
            val gameLabel = when (gameType) {
                Commons.GAME_TYPE_DAILY_CHALLANGE -> "ChallengeQuotidien"
                else -> "Entrainement"
            }

            val bundle = Bundle()
            bundle.putString("gameLabel", gameLabel)
            bundle.putString("gameType", "count_it_right")
            bundle.putString("source", source)
            Stats.logActionEvent(activity, "LaunchGame", bundle)

            val intent = Intent(activity, CountItRightActivity::class.java)
            intent.putExtra("game_type", gameType)
            activity.startActivity(intent)
        }
    }

    fun openWordFresh(activity: Activity?, gameType: Int, source: String) {
        activity?.let {
            // Training maps to "Entrainement" and expert maps to "Expert". Any other value falls
            // through to "TimeLimit", so a new mode added without a branch is logged as TimeLimit.
            val gameLabel = when (gameType) {
                Commons.WORD_FRESH_TRAINING -> "Entrainement"
                Commons.WORD_FRESH_EXPERT -> "Expert"
                else -> "TimeLimit"
            }

            val bundle = Bundle()
            bundle.putString("gameLabel", gameLabel)
            // The stats game type "mixwords" differs from the activity class name, so search stats
            // for this key.
            bundle.putString("gameType", "mixwords")
            bundle.putString("source", source)
            Stats.logActionEvent(activity, "LaunchGame", bundle)

            val intent = Intent(activity, WordFreshActivity::class.java)
            intent.putExtra("game_type", gameType)
            activity.startActivity(intent)
        }
    }

    fun openPairs(activity: Activity?, source: String) {
        activity?.let {
            val bundle = Bundle()
            // Pairs has a single mode, so the label is always "Entrainement" and the intent
            // carries no extras.
            bundle.putString("gameLabel", "Entrainement")
            bundle.putString("gameType", "paires_ou_perds")
            bundle.putString("source", source)
            Stats.logActionEvent(activity, "LaunchGame", bundle)

            val intent = Intent(activity, PairsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    fun openLimitedPremiumActivity(context: Context?) {
        context?.let {
            // No extras are sent, so the screen opens with the same input on every call.
            val intent = Intent(context, LimitedPremiumActivity::class.java)
            context.startActivity(intent)
        }
    }

    fun openMainActivity(context: Context?) {
        context?.let {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * As with the crossword launcher, nothing starts on a null context.
     */
    fun openLoginWebViewActivity(context: Context?, isCreateAccount: Boolean, location: String) {
        context ?: return
        val intent = Intent(context, LoginWebViewActivity::class.java)
        // The Boolean goes in as a Boolean extra next to the String location.
        intent.putExtra("is_create_account", isCreateAccount)
        intent.putExtra("location", location)
        context.startActivity(intent)
    }

    fun openLoginCreateSubscriptionActivity(context: Context?, location: String) {
        // This is the same null-guard pattern as the login launcher, with only a location extra.
        context ?: return
        val intent = Intent(context, LoginCreateSubscriptionActivity::class.java)
        intent.putExtra("location", location)
        context.startActivity(intent)
    }

    fun openLogoutWebViewActivity(context: Context?) {
        context ?: return
        // The logout screen gets no extras.
        val intent = Intent(context, LogoutWebViewActivity::class.java)
        context.startActivity(intent)
    }
}
