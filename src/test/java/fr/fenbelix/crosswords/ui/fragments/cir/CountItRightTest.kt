package fr.fenbelix.crosswords.ui.fragments.cir

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.model.Configuration
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.ui.activities.CountItRightActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightFragment.Companion.NUMBERS
import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightFragment.Companion.OPERATIONS
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.model.count.CountQuestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the count game screens under Robolectric, always as a non-premium user, so every daily
 * limit and paywall is reachable.
 */
@RunWith(RobolectricTestRunner::class)
class CountItRightTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with no subscription, no user and a default configuration; without this
     * reset, a premium state left by another test would hide the limits checked here.
     */
    @Before fun notPremium() {
        Commons.isPremiumFromSubscription = false
        Commons.user = null
        Commons.configuration = Configuration()
    }

    @Test fun theMenuOffersTrainingWithinTheDailyLimitAndTheDailyChallengeOnce() {
        val main = AppRun.start()
        main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_games).performClick()
        AppRun.idle()
        main.view(R.id.crosswords_games_cir).performClick()
        AppRun.idle()
        val training = main.view(R.id.crosswords_training_cir_clickable)
        val daily = main.view(R.id.crosswords_daily_cir_clickable)
        fun state(card: View) = card.findViewById<TextView>(R.id.new_hp_button_text).text.toString() to card.findViewById<View>(R.id.cir_timer).isShown
        // Before any game today, both cards offer PLAY and neither shows a timer.
        assertEquals(List(2) { app.getString(HPButtonState.PLAY.textId) to false }, listOf(state(training), state(daily)))
        main.view(R.id.crosswords_cir_rules).performClick()
        assertTrue(main.view(R.id.count_rules).isShown)
        assertFalse(main.view(R.id.decodeur_rules).isShown)
        main.onBackPressed()
        training.performClick()
        // The training card starts the game with game_type 1 and the daily card with game_type 2.
        assertEquals(1, AppRun.follow()!!.intent.getIntExtra("game_type", 0))
        daily.performClick()
        assertEquals(2, AppRun.follow()!!.intent.getIntExtra("game_type", 0))
        AppRun.idle(1)
        // Once one game of each kind has been played, training offers SUBSCRIBE and the daily
        // challenge reads ENDED, and both now show a timer.
        assertEquals(listOf(HPButtonState.SUBSCRIBE, HPButtonState.ENDED).map { app.getString(it.textId) to true }, listOf(state(training), state(daily)))
        // The timer is filled into the new_hp_time text as hh:mm:ss.
        assertTrue(training.findViewById<TextView>(R.id.cir_timer).text.matches(Regex(app.getString(R.string.new_hp_time, "\\d\\d:\\d\\d:\\d\\d"))))
        daily.performClick()
        // An ended daily challenge starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
        training.performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun theDailyChallengeIsPlayedToItsScoreThenReplayedWithinTheDailyLimit() {
        val main = AppRun.start()
        main.view(R.id.new_hp_cir_main_clickable).performClick()
        val game = AppRun.follow()!!
        val question = question(game)
        // Opening the daily challenge already uses it up for the day, before any move is made.
        assertFalse(Utils.canPlayDailyChallenge(app, 1))
        // The time left is read before the moves, because the score adds 10 points per remaining
        // second; for example, 0:45 left gives 1000 + 450 = 1450.
        val secondsLeft = secondsLeft(game)
        // The solution is a flat list of triples: operand, operation index, operand.
        for ((a, op, b) in question.solution.chunked(3)) play(game, a, op, b)
        assertTrue(game.view(R.id.end_part).isShown)
        assertEquals(question.result.toString(), game.text(R.id.games_result_goal))
        assertEquals((1000 + 10 * secondsLeft).toString(), game.text(R.id.result_points))
        assertTrue(game.view(R.id.games_new_record).isShown)
        assertEquals(question.allOperations, lines(game, R.id.your_calculations))
        // An exact solution is also the quickest one, so both lists match it.
        assertEquals(question.allOperations, lines(game, R.id.quickest_calculations))
        // One training game a day is free: replay, then the time runs out and the paywall follows.
        game.view(R.id.games_replay).performClick()
        assertFalse(game.view(R.id.end_part).isShown)
        // A replay restarts the clock at one minute.
        assertEquals("1:00", game.text(R.id.time))
        AppRun.idle(60)
        assertTrue(game.view(R.id.end_part).isShown)
        // A game that times out with no calculation scores 0, sets no record and offers no replay.
        assertEquals("0", game.text(R.id.result_points))
        assertFalse(game.view(R.id.games_new_record).isShown)
        assertFalse(game.view(R.id.games_replay).isShown)
        game.view(R.id.games_subscribe).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun aLastResultTensOfThousandsFromTheGoalScoresNothing() {
        // The deals whose six tiles multiply to a product tens of thousands or more away from their goal.
        val game = generateSequence(::newGame)
            .first { question(it).numbers.fold(1, Int::times) in listOf(25600, 72000, 100000, 112500, 420000, 4725000) }
        val numbers = question(game).numbers
        // The tiles are multiplied left to right, and each result becomes the next left operand;
        // for example, 2, 5, 10 gives 2 x 5 = 10, then 10 x 10.
        numbers.drop(1).fold(numbers[0]) { product, n -> play(game, product, CountItRightFragment.OPERATION_MULTIPLE, n); product * n }
        assertTrue(game.view(R.id.end_part).isShown)
        // Using up the last tile ends the game, and the huge gap to the goal scores 0.
        assertEquals("0", game.text(R.id.result_points))
    }

    @Test fun operationsStayIntegersAndEachUndoCosts() {
        val game = newGame()
        val question = question(game)
        val tiles = NUMBERS.map { game.findViewById<TextView>(it) }
        // Ending the game is only possible once an operation has been validated.
        assertFalse(game.view(R.id.end_single_game).isEnabled)
        // Only the exact divisors of the first number can follow a division.
        tiles[0].performClick()
        game.view(OPERATIONS[CountItRightFragment.OPERATION_DIVIDE]).performClick()
        // A tile stays enabled exactly when it divides the first number with no remainder.
        for (tile in tiles.drop(1)) assertEquals(question.numbers[0] % tile.text.toString().toInt() == 0, tile.isEnabled)
        game.view(R.id.games_clean_clickable).performClick()
        assertTrue(tiles[0].isShown)
        // Cleaning a half-entered line empties it and shows the first tile again.
        assertEquals("", game.text(R.id.games_operation_number_1))
        // The result replaces the second number's tile; the first tile is used up.
        val (small, large) = question.numbers.take(2).sorted()
        // Taking the larger number from the smaller one gives a negative result, and it is kept.
        play(game, small, CountItRightFragment.OPERATION_MINUS, large)
        assertTrue(game.view(R.id.end_single_game).isEnabled)
        val afterOne = tiles.map { it.isShown to it.text.toString() }
        play(game, small - large, CountItRightFragment.OPERATION_MULTIPLE, question.numbers[2])
        // Each validated operation uses up one tile, so two operations on six tiles leave four.
        assertEquals(4, tiles.count { it.isShown })
        assertEquals(listOf("$small - $large = ${small - large}", "${small - large} x ${question.numbers[2]} = ${(small - large) * question.numbers[2]}"),
            lines(game, R.id.games_history_operations))
        // Clean with an empty line undoes the last operation, back to the first position.
        game.view(R.id.games_clean_clickable).performClick()
        assertEquals(afterOne, tiles.map { it.isShown to it.text.toString() })
        game.view(R.id.games_clean_clickable).performClick()
        assertEquals(question.numbers.map { true to it.toString() }, tiles.map { it.isShown to it.text.toString() })
        assertEquals(0, lines(game, R.id.games_history_operations).size)
        // Three cleanings cost 5·3·4 points from the exact solution's 1000 and its time bonus.
        val secondsLeft = secondsLeft(game)
        for ((a, op, b) in question.solution.chunked(3)) play(game, a, op, b)
        assertEquals((1000 + 10 * secondsLeft - 60).toString(), game.text(R.id.result_points))
    }

    /**
     * Opens a training game directly, without going through the main screen.
     */
    private fun newGame() = Robolectric.buildActivity(CountItRightActivity::class.java, Intent(app, CountItRightActivity::class.java).putExtra("game_type", 1)).setup().get()

    private fun Activity.view(id: Int) = findViewById<View>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Converts "m:ss" to seconds; for example, "1:00" gives 60.
     */
    private fun secondsLeft(game: Activity) = game.text(R.id.time).split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /** The question whose numbers and goal the game shows. */
    private fun question(game: Activity): CountQuestion = (1..100).map { CountDatabaseHelper.getData(app, it)!! }
        .first { it.result.toString() == game.text(R.id.games_goal) && it.numbers.map(Int::toString) == NUMBERS.map { game.text(it) } }

    /** Taps a, the operation and b among the tiles left, checks the integer result and validates the line. */
    private fun play(game: Activity, a: Int, op: Int, b: Int) {
        // Matches a visible tile by its text, so with duplicate numbers the first visible one is
        // used.
        fun tile(value: Int) = NUMBERS.map { game.findViewById<TextView>(it) }.first { it.isShown && it.text == value.toString() }
        tile(a).performClick()
        game.view(OPERATIONS[op]).performClick()
        // A disabled second tile means the operation is refused, such as a division that is not
        // exact.
        assertTrue(tile(b).isEnabled)
        tile(b).performClick()
        // The list order plus, minus, divide, multiply must match the OPERATION_ indexes; the
        // division is integer division.
        assertEquals(listOf(a + b, a - b, a / b, a * b)[op].toString(), game.text(R.id.games_operation_result))
        game.view(R.id.games_validate_clickable).performClick()
    }

    /** The lines of calculations shown in a list, a split last line joined again. */
    private fun lines(game: Activity, id: Int) = game.findViewById<ViewGroup>(id).let { list ->
        (0 until list.childCount).map { i ->
            listOf(R.id.games_count_operation, R.id.games_count_result).mapNotNull { list.getChildAt(i).findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }.joinToString(" ") { it.text }
        }
    }
}
