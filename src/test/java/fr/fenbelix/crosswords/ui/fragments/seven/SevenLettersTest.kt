package fr.fenbelix.crosswords.ui.fragments.seven

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.freeUserWithOneGameADay
import fr.fenbelix.crosswords.shown
import fr.fenbelix.crosswords.tab
import fr.fenbelix.crosswords.tap
import fr.fenbelix.crosswords.text
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.model.seven.Words
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.activities.SevenLettersActivity
import fr.fenbelix.crosswords.ui.dialogs.GamesLimitDialog
import fr.fenbelix.crosswords.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

/**
 * All three tables are indexed by word length minus 3: 3 letters score 3, 7 letters score 35.
 */
private val POINTS = intArrayOf(3, 8, 15, 24, 35)
private val RANDOM_BONUS = floatArrayOf(1f, 1.5f, 2f, 3f, 4f)
private val COLOURS = intArrayOf(R.color.three_background, R.color.four_background, R.color.five_background, R.color.six_background, R.color.seven_background)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SevenLettersTest {
    private val app = RuntimeEnvironment.getApplication()

    // Global state is reset to a free user with one game a day before each test.
    @Before fun reset() = freeUserWithOneGameADay()

    private fun tiles(activity: Activity) = activity.findViewById<ViewGroup>(R.id.letters).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }

    /** The draw on the board: the row whose word has the tiles' letters. */
    private fun board(activity: Activity): Words {
        val letters = tiles(activity).map { it.findViewById<TextView>(R.id.text).text[0] }.sorted()
        // The draw is found by anagram among rows 1 to 1000; first() throws if none matches, and
        // takes the lowest row if several do.
        return (1..1000).asSequence().map { SevenDatabaseHelper.getData(activity, it)!! }.first { it.word.toList().sorted() == letters }
    }

    /** Taps the tiles of [word], then Validate. */
    private fun enter(activity: Activity, word: String) {
        // Only tiles at full alpha are taken, so a letter that appears twice uses its second tile.
        for (letter in word) tiles(activity).first { it.alpha == 1f && it.findViewById<TextView>(R.id.text).text[0] == letter }.performClick()
        activity.findViewById<View>(R.id.games_validate_clickable).performClick()
    }

    /** A word of the tiles' letters that the draw doesn't hold. */
    private fun wrongWord(words: Words) = words.word.substring(0, 3).let { w -> listOf(w, w.reversed(), "${w[1]}${w[0]}${w[2]}").first { it !in words.possible } }

    private fun openGame(type: Int) = AppRun.follow(Intent(app, SevenLettersActivity::class.java).putExtra("game_type", type)) as SevenLettersActivity

    @Test fun menuStartsEachModeOnceADayThenOffersTheSubscription() {
        val main = AppRun.start() as MainActivity
        main.tab(R.id.bottom_bar_games)
        main.tap(R.id.crosswords_games_seven_letters)
        main.findViewById<View>(R.id.crosswords_seven_letters_rules).performClick()
        assertTrue(shown(main, R.id.seven_letters_rules))
        AppRun.tap(main.findViewById(R.id.games_close_rules))
        val normal = main.findViewById<View>(R.id.crosswords_normal_seven_letters_clickable)
        assertFalse(normal.findViewById<View>(R.id.seven_timer).isShown)
        normal.performClick()
        AppRun.follow()!!.onBackPressed()
        AppRun.idle(1)
        // Normal is spent for today, with a countdown; 'plus' and the daily challenge are not.
        assertTrue(normal.findViewById<TextView>(R.id.seven_timer).text.startsWith("Prochain défi dans "))
        val random = main.findViewById<View>(R.id.crosswords_seven_letters_random_clickable)
        assertFalse(random.findViewById<View>(R.id.seven_timer).isShown)
        main.findViewById<View>(R.id.crosswords_daily_seven_letters_clickable).performClick()
        // The daily challenge opens with game_type 2.
        assertEquals(2, (AppRun.follow()!!.intent.getIntExtra("game_type", 0)))
        random.performClick()
        AppRun.follow()!!.onBackPressed()
        AppRun.idle(1)
        // Spent cards show their label, countdown and button, and 'plus' still takes a tap.
        for (card in listOf(normal, random)) {
            // Each label must fit on two lines.
            assertTrue(card.findViewById<TextView>(R.id.seven_gfx).lineCount <= 2)
            for (id in listOf(R.id.seven_gfx, R.id.seven_timer, R.id.seven_button)) assertTrue(AppRun.onScreen(card.findViewById(id)))
        }
        AppRun.tap(random)
        val dialog = main.supportFragmentManager.findFragmentByTag(GamesLimitDialog.TAG) as GamesLimitDialog
        dialog.requireView().findViewById<View>(R.id.games_limit_button_premium).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun dailyChallengeFromTheHomePageIsPlayedToTheEndAndReplayedAsOneGame() {
        val main = AppRun.start()
        main.findViewById<View>(R.id.new_hp_7_letters_main_clickable).performClick()
        val game = AppRun.follow() as SevenLettersActivity
        val words = SevenDatabaseHelper.getData(game, Utils.getGameIndex(2, 0))!!
        assertEquals(words.word, board(game).word)
        val short = words.possible.last()
        enter(game, words.word)
        enter(game, short)
        AppRun.idle(100)
        assertTrue(shown(game, R.id.games_new_record))
        // The second word is doubled by the combo: with a 3-letter word, 35 + 3 * 2 = 41.
        assertEquals("${35 + POINTS[short.length - 3] * 2}", text(game, R.id.result_points))
        assertEquals(35 + POINTS[short.length - 3] * 2, game.getSharedPreferences("achievements", Context.MODE_PRIVATE).getInt("achievements.max_score", 0))
        // The words found and those missed, one row per length.
        assertEquals(if (short.length == 7) 1 else 2, game.findViewById<ViewGroup>(R.id.your_words_row).childCount)
        assertTrue(game.findViewById<ViewGroup>(R.id.not_guessed_words_row).childCount > 0)
        // The daily challenge is now spent for today.
        assertFalse(Utils.canPlayDailyChallenge(game, 0))
        // The daily challenge goes on as a normal game, which spends the day's normal game.
        assertTrue(shown(game, R.id.games_replay))
        game.findViewById<View>(R.id.games_replay).performClick()
        assertTrue(shown(game, R.id.game_part))
        AppRun.idle(100)
        // After the replay the normal game is spent too, so only the subscription is left.
        assertFalse(shown(game, R.id.games_replay))
        game.findViewById<View>(R.id.games_subscribe).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun eachWordLengthKeepsItsColourInTheGameAndOnTheEndScreen() {
        val game = openGame(1)
        val words = board(game).possible.distinctBy { it.length }.take(2)
        words.forEach { enter(game, it) }
        AppRun.idle()
        val counters = game.findViewById<ViewGroup>(R.id.words)
        for (word in words) {
            assertEquals(game.getColor(COLOURS[word.length - 3]), AppRun.colour(AppRun.withText(game.findViewById(R.id.main_part), word)))
            assertEquals(game.getColor(COLOURS[word.length - 3]), AppRun.colour(counters.getChildAt(word.length - 3).findViewById(R.id.letters_nb_info)))
        }
        AppRun.idle(100)
        for (word in words) assertEquals(game.getColor(COLOURS[word.length - 3]), AppRun.colour(AppRun.withText(game.findViewById(R.id.your_words_row), word)))
    }

    @Test fun comboGrowsWithEachWordFoundAndTimeWithItsLength() {
        val game = openGame(1)
        val words = board(game)
        val (a, b) = words.possible.filter { it != words.word }.take(2)
        val time = text(game, R.id.time)
        enter(game, a)
        assertEquals("${POINTS[a.length - 3]}", text(game, R.id.points))
        assertEquals("Bravo !", text(game, R.id.games_message))
        // A word adds its length minus 2 seconds: a 4-letter word turns "1:58" into "2:00".
        val seconds = time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt() + a.length - 2
        assertEquals("%d:%02d".format(seconds / 60, seconds % 60), text(game, R.id.time))
        enter(game, b)
        // The second word in a row scores double, and the message then shows the next multiplier,
        // x3.
        var points = POINTS[a.length - 3] + POINTS[b.length - 3] * 2
        assertEquals("Bonus x3", text(game, R.id.bonus_message))
        enter(game, a)
        assertEquals("Déjà trouvé", text(game, R.id.games_message))
        enter(game, words.word)
        // The repeated word neither resets nor raises the combo, so the seven-letter word scores
        // 35 * 3 = 105.
        points += 35 * 3
        assertEquals("$points", text(game, R.id.points))
        enter(game, wrongWord(words))
        assertEquals("Mot inconnu", text(game, R.id.games_message))
        val c = words.possible.first { it !in listOf(a, b, words.word) }
        enter(game, c)
        // The unknown word resets the combo, so c scores its base points.
        assertEquals("${points + POINTS[c.length - 3]}", text(game, R.id.points))
    }

    @Test fun plusScoresLetterValuesWithAStreakAndDrawsAfterEachWord() {
        val game = openGame(3)
        assertFalse(shown(game, R.id.words))
        fun value(word: String) = word.sumOf { letter -> tiles(game).first { it.findViewById<TextView>(R.id.text).text[0] == letter }.findViewById<TextView>(R.id.number).text.toString().toInt() }
        var words = board(game)
        // In plus mode a seven-letter word scores its tile values times RANDOM_BONUS[4] = 4.
        var points = (value(words.word) * 4f).roundToInt()
        enter(game, words.word)
        assertEquals("$points", text(game, R.id.points))
        // Two seven-letter words in a row add 2 to the multiplier.
        words = board(game)
        points += (value(words.word) * 6f).roundToInt()
        enter(game, words.word)
        assertEquals("Bonus x6", text(game, R.id.bonus_message))
        words = board(game)
        enter(game, wrongWord(words))
        val short = words.possible.last()
        // The wrong word ended the streak, so the short word gets only its length's multiplier.
        val shortPoints = (value(short) * RANDOM_BONUS[short.length - 3]).roundToInt()
        points += shortPoints
        enter(game, short)
        assertEquals("$points", text(game, R.id.points))
        AppRun.idle(200)
        assertEquals("$points", text(game, R.id.result_points))
        // Plus mode lists no missed words.
        assertFalse(shown(game, R.id.not_guessed_words_row_layout))
        // The seven-letter row sits first and totals the two seven-letter words; the short word's
        // row follows unless it has seven letters too.
        assertEquals("7 lettres : ${points - shortPoints} points", (game.findViewById<ViewGroup>(R.id.your_words_row).getChildAt(if (short.length == 7) 0 else 1).findViewById<TextView>(R.id.seven_letters_random_title)).text.toString())
    }
}
