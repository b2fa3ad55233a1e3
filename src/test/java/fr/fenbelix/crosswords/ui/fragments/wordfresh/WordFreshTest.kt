package fr.fenbelix.crosswords.ui.fragments.wordfresh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.freeUserWithOneGameADay
import fr.fenbelix.crosswords.shown
import fr.fenbelix.crosswords.tab
import fr.fenbelix.crosswords.tap
import fr.fenbelix.crosswords.text
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.model.fresh.LetterInfo
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.activities.WordFreshActivity
import fr.fenbelix.crosswords.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Random
import kotlin.math.abs
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordFreshTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() = freeUserWithOneGameADay()

    /**
     * The grid's children are 6 columns of 7 cells, so position 10 is column 1, row 3.
     */
    private fun grid(activity: Activity) = activity.findViewById<ViewGroup>(R.id.letters)
    /** The cell at a position, column * 7 + row, as LETTERS_SCHEMA numbers them. */
    private fun cell(activity: Activity, position: Int) = (grid(activity).getChildAt(position / 7) as ViewGroup).getChildAt(position % 7)
    /**
     * A cell with no letter view, such as the joker, reads as "_".
     */
    private fun letter(activity: Activity, position: Int) = cell(activity, position).findViewById<TextView>(R.id.letters_id)?.text?.toString() ?: "_"
    private fun word(activity: Activity, path: List<Int>) = path.joinToString("") { letter(activity, it) }
    private fun letterPoints(activity: Activity): Map<String, LetterInfo> =
        Gson().fromJson(Utils.loadFileFromAssets(activity, "word_fresh/configuration.json"), object : TypeToken<Map<String, LetterInfo>>() {}.type)
    /** The positions that touch [p], diagonals included. */
    private fun neighbours(p: Int) = (0 until 42).filter { it != p && abs(it / 7 - p / 7) <= 1 && abs(it % 7 - p % 7) <= 1 }
    /**
     * LETTERS_SCHEMA is private and static and is read by reflection, so renaming it breaks these
     * tests at run time.
     */
    private val schema = WordFreshFragment::class.java.getDeclaredField("LETTERS_SCHEMA").apply { isAccessible = true }.get(null) as IntArray

    /** Drags a finger across the cells of [path], then lifts it. */
    private fun drag(activity: Activity, path: List<Int>) {
        val params = cell(activity, 0).layoutParams as ViewGroup.MarginLayoutParams
        // The cell pitch is the width plus a margin on each side. It is taken as square, since x
        // and y both use it.
        val cube = params.width + params.leftMargin * 2
        path.forEachIndexed { i, position ->
            val x = position / 7 * cube + cube / 2f
            // Touches land at cell centres. With a 100 px pitch, position 10 is at (150, 350).
            val y = position % 7 * cube + cube / 2f
            // The first cell gets ACTION_DOWN and later cells ACTION_MOVE, with ACTION_UP on the
            // last. A one-cell path is therefore a down, then an up.
            grid(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (i == path.size - 1) grid(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    /** The cells of a common word that the grid was seeded with, laid along LETTERS_SCHEMA. */
    private fun seededWord(activity: Activity, minLength: Int): List<Int> {
        // Letters are read in schema order, so a word found at offset i lies on schema[i] through
        // schema[i + length - 1].
        val letters = schema.joinToString("") { letter(activity, it) }
        val top = Gson().fromJson(Utils.loadFileFromAssets(activity, "word_fresh/top1000fr.json"), Array<String>::class.java)
        // The first offset that starts any listed word of at least minLength wins.
        for (i in letters.indices) top.firstOrNull { it.length >= minLength && letters.startsWith(it, i) }?.let { return schema.slice(i until i + it.length) }
        // With no seeded word found, the failure message carries the grid's letters.
        throw AssertionError(letters)
    }

    /**
     * This is the first run of three consecutive schema cells whose letters form no known word;
     * isWordExisting gives null for those.
     */
    private fun wrongWord(activity: Activity) = schema.toList().windowed(3).first { FreshDatabaseHelper.isWordExisting(activity, word(activity, it)) == null }

    /**
     * Game types as the tests use them: 0 training, 1 timed, 2 expert.
     */
    private fun openGame(type: Int) = AppRun.follow(Intent(app, WordFreshActivity::class.java).putExtra("game_type", type)) as WordFreshActivity

    @Test fun menuModesShareOneDailyAllowance() {
        val main = AppRun.start() as MainActivity
        main.tab(R.id.bottom_bar_games)
        main.tap(R.id.crosswords_games_word_fresh)
        main.findViewById<View>(R.id.crosswords_word_fresh_rules).performClick()
        assertTrue(shown(main, R.id.word_fresh_rules))
        AppRun.tap(main.findViewById(R.id.games_close_rules))
        val tiles = listOf(R.id.crosswords_training_word_fresh, R.id.crosswords_time_limit_word_fresh, R.id.crosswords_expert_word_fresh).map { main.findViewById<View>(it) }
        assertTrue(tiles.none { it.findViewById<View>(R.id.word_fresh_timer).isShown })
        main.findViewById<View>(R.id.crosswords_time_limit_word_fresh_clickable).performClick()
        val game = AppRun.follow()!!
        assertEquals(1, game.intent.getIntExtra("game_type", -1))
        game.onBackPressed()
        AppRun.idle(1)
        // One timed game spends all three modes, so every tile now shows the next-challenge
        // countdown.
        assertTrue(tiles.all { it.findViewById<TextView>(R.id.word_fresh_timer).text.startsWith("Prochain défi dans ") })
        // Spent tiles show their label, countdown and button, and Expert still takes a tap.
        for (tile in tiles) {
            assertTrue(tile.findViewById<TextView>(R.id.word_fresh_gfx).lineCount <= 2)
            for (id in listOf(R.id.word_fresh_gfx, R.id.word_fresh_timer, R.id.word_fresh_button)) assertTrue(AppRun.onScreen(tile.findViewById(id)))
        }
        AppRun.tap(main.findViewById(R.id.crosswords_expert_word_fresh_clickable))
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun timedGameFromTheHomePageScoresTheWordsDrawnAcrossTheGrid() {
        AppRun.start().findViewById<View>(R.id.new_hp_mots_meles_timer_clickable).performClick()
        val game = AppRun.follow() as WordFreshActivity
        assertEquals(42, (0 until 6).sumOf { (grid(game).getChildAt(it) as ViewGroup).childCount })
        assertFalse(shown(game, R.id.life_layout))
        val path = seededWord(game, 3)
        val word = word(game, path)
        // The score is the length times the product of letter points. A 3-letter word worth 1, 2
        // and 1 scores 3 × 1 × 2 × 1 = 6.
        val points = word.fold(word.length) { total, letter -> total * letterPoints(game).getValue(letter.toString()).points }
        drag(game, path)
        assertEquals("$points", text(game, R.id.points))
        AppRun.idle(1)
        // The used cells are refilled, bringing the grid back to 42.
        assertEquals(42, (0 until 6).sumOf { (grid(game).getChildAt(it) as ViewGroup).childCount })
        // A wrong word costs no life against the clock.
        drag(game, wrongWord(game))
        assertEquals("Incorrect", text(game, R.id.message))
        assertTrue(shown(game, R.id.word_fresh_game))
        AppRun.idle(120)
        assertTrue(shown(game, R.id.word_fresh_new_record))
        assertEquals("0:00", text(game, R.id.time))
        assertEquals("$points", text(game, R.id.word_fresh_score))
        // The record is kept in the "achievements" preferences.
        assertEquals(points, game.getSharedPreferences("achievements", Context.MODE_PRIVATE).getInt("achievements.word_fresh_max_score", 0))
        assertEquals(word, (game.findViewById<ViewGroup>(R.id.word_fresh_words_row).getChildAt(0).findViewById<TextView>(R.id.word)).text.toString())
        assertTrue(shown(game, R.id.word_fresh_subscribe))
    }

    @Test fun screenLeftRightAfterAWordIsNotRefilled() {
        val screen = Robolectric.buildActivity(WordFreshActivity::class.java, Intent(app, WordFreshActivity::class.java).putExtra("game_type", 1)).setup()
        drag(screen.get(), seededWord(screen.get(), 3))
        screen.pause().stop().destroy()
        // This test has no assertion. It fails only if something left pending by the word throws
        // once the screen is destroyed.
        AppRun.idle(1)
    }

    @Test fun eachFoundWordKeepsItsLengthsColourOnTheEndScreen() {
        val game = openGame(1)
        val long = seededWord(game, 4)
        val words = mutableListOf(word(game, long))
        drag(game, long)
        AppRun.idle(1)
        // Then a three-letter word of the refilled grid.
        val short = (0 until 42).asSequence().flatMap { a -> neighbours(a).asSequence().flatMap { b -> (neighbours(b) - a).map { listOf(a, b, it) } } }
            .first { FreshDatabaseHelper.isWordExisting(game, word(game, it)) != null }
        // The path is a, b, c, with each cell touching the next and c not being a. The word kept
        // is the one isWordExisting returns.
        words += FreshDatabaseHelper.isWordExisting(game, word(game, short))!!
        drag(game, short)
        AppRun.idle(120)
        val colours = intArrayOf(R.color.word_fresh_3_background, R.color.word_fresh_4_background, R.color.word_fresh_more_background)
        // Colours go by length: 3 letters give index 0, 4 give 1, and 5 or more give 2.
        for (word in words) assertEquals(game.getColor(colours[min(word.length, 5) - 3]), AppRun.colour(AppRun.withText(game.findViewById(R.id.word_fresh_words), word)))
    }

    @Test fun expertGameEndsWithTheThirdWrongWord() {
        val game = openGame(2)
        val wrong = wrongWord(game)
        repeat(2) { drag(game, wrong) }
        assertEquals(listOf(true, false, false), listOf(R.id.life_1, R.id.life_2, R.id.life_3).map { game.findViewById<View>(it).isSelected })
        drag(game, wrong)
        // The clock stops with the game: its next tick doesn't end it again (the first score is a record).
        AppRun.idle(2)
        assertTrue(shown(game, R.id.word_fresh_new_record))
        assertEquals("0:00", text(game, R.id.time))
    }

    @Test fun longWordsBringAJokerAndABonusTileThatMultipliesTheScore() {
        val game = openGame(0)
        assertTrue(shown(game, R.id.infinity))
        assertFalse(shown(game, R.id.time))
        // Chance always draws the joker and the bonus.
        WordFreshFragment::class.java.getDeclaredField("mRandom").apply { isAccessible = true }
            .set(game.supportFragmentManager.fragments[0], object : Random() { override fun nextInt(bound: Int) = 0 })
        drag(game, seededWord(game, 4))
        AppRun.idle(1)
        val cells = (0 until 42).map { cell(game, it) }
        // The joker and bonus tiles are found by their view tags.
        val joker = cells.indexOfFirst { it.tag == "JOKER" }
        val bonus = cells.indexOfFirst { "${it.tag}".startsWith("MULTIPLE") }
        // The bonus multiplies by 4 on a letter worth 4 points or more, and by 2 otherwise.
        val multiple = if (letterPoints(game).getValue(letter(game, bonus)).points >= 4) 4 else 2
        assertEquals("MULTIPLE_$multiple", cells[bonus].tag)
        // A word through both tiles, the joker standing for any letter.
        val paths = (neighbours(bonus) - joker).flatMap { listOf(listOf(joker, bonus, it), listOf(it, bonus, joker)) } +
                (neighbours(joker) - bonus).flatMap { listOf(listOf(bonus, joker, it), listOf(it, joker, bonus)) }
        // These are three-cell paths with the two tiles side by side, each then extended by a
        // fourth cell not already on it.
        val path = (paths + paths.flatMap { p -> (neighbours(p.last()) - p.toSet()).map { p + it } })
            .first { FreshDatabaseHelper.isWordExisting(game, word(game, it)) != null }
        val before = text(game, R.id.points).toInt()
        // The joker's "_" is dropped and adds no factor: 3 cells with multiple 2 and letters worth
        // 1 and 3 score 3 × 2 × 1 × 3 = 18.
        val points = word(game, path).replace("_", "").fold(path.size * multiple) { total, letter -> total * letterPoints(game).getValue(letter.toString()).points }
        drag(game, path)
        assertEquals("${before + points}", text(game, R.id.points))
    }
}
