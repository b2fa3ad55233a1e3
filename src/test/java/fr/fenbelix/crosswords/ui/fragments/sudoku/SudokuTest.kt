package fr.fenbelix.crosswords.ui.fragments.sudoku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.sudoku.helper.SudokuSavedData
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.activities.SudokuActivity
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * The sudoku: difficulty menu, grid list, the game and the debug menu, from the app's start. Native
 * graphics, as StartApp: the app's runs keep to that sandbox, whose singletons (WorkManager, the
 * databases) the tests hosted by a plain Application don't expect.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SudokuTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Solutions of the shipped grids sudoku/1/1_1 and 1_2. */
    private val solutions = listOf(
            "862954713314627598975138642193762854528341976647895231451289367239476185786513429",
            "264879351158342679937561842581796423723485916649123587496218735815637294372954168")

    @Before fun reset() {
        // The flag is static and earlier tests turn it on. With it on, one entry solves a grid, as
        // debugMenuResetsSolvesAndFastSolves shows, which would spoil the other tests.
        Commons.sSudokuFastSolving = false
    }

    /** Games tab → sudoku row: the difficulty menu, from the app's start. */
    private fun difficulties(): Activity {
        val main = AppRun.start()
        main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_games).performClick()
        AppRun.idle()
        main.findViewById<View>(R.id.crosswords_games_sudoku).performClick()
        AppRun.idle()
        return main
    }

    /** The grid list of the first difficulty ("Facile"), rows laid out. */
    private fun list(main: Activity = difficulties()): RecyclerView {
        main.findViewById<ViewGroup>(R.id.games_difficulties_items).getChildAt(0).performClick()
        AppRun.idle()
        // Without this measure and layout pass the RecyclerView creates no row views, so
        // getChildAt would return null.
        return main.findViewById<RecyclerView>(R.id.sudoku_recycler).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
    }

    private fun row(list: RecyclerView, i: Int) = list.getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * The grid's 81 cells are the container's last children, row by row. With 83 children, cell
     * (1, 2) is child 83 - 81 + 9 + 2 = 13.
     */
    private fun cell(game: Activity, y: Int, x: Int): View =
            game.findViewById<ViewGroup>(R.id.games_sudoku_ingame).let { it.getChildAt(it.childCount - 81 + y * 9 + x) }

    private fun tap(game: Activity, y: Int, x: Int) = cell(game, y, x).findViewById<View>(R.id.sudoku_single_clickable).performClick()
    /**
     * Digits run from 1 to 9, while NUMBER_IDS is indexed from 0.
     */
    private fun key(game: Activity, d: Int) = game.findViewById<View>(SudokuFragment.NUMBER_IDS[d - 1]).performClick()
    private fun put(game: Activity, y: Int, x: Int, d: Int) { tap(game, y, x); key(game, d) }
    private fun shown(game: Activity, y: Int, x: Int) = text(cell(game, y, x), R.id.sudoku_single_number)

    /** Puts the solution in every empty cell, [last] (or the solution's digit) in the last one. */
    private fun solve(game: Activity, solution: String, last: Char? = null) {
        // The empty cells are listed before any entry is made, so the cell that gets [last] is the
        // last one that was empty at the start.
        val empty = (0 until 81).filter { shown(game, it / 9, it % 9).isEmpty() }
        // A Char minus '0' gives its digit, as '8' - '0' = 8.
        for (i in empty) put(game, i / 9, i % 9, (if (i == empty.last() && last != null) last else solution[i]) - '0')
    }

    private fun progress() = app.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Context.MODE_PRIVATE)
    /**
     * States as these tests use them: 0 untouched, 1 started, 2 solved. Grid numbers start at 1.
     */
    private fun state(number: Int) = Commons.sSudoku[0].grids[number - 1].state

    /** The game of grid 1_[number], opened as the list opens it. */
    private fun game(number: Int = 1) = Robolectric.buildActivity(SudokuActivity::class.java,
            Intent(app, SudokuActivity::class.java).putExtra("difficulty_id", "1").putExtra("number", number)).setup()

    @Test fun difficultyMenuShowsEachDifficultyWithItsRules() {
        val main = difficulties()
        val items = main.findViewById<ViewGroup>(R.id.games_difficulties_items)
        assertEquals(listOf("Facile", "Moyen", "Difficile", "Expert"), (0 until items.childCount).map { text(items.getChildAt(it), R.id.sudoku_item_info) })
        main.findViewById<View>(R.id.crosswords_sudoku_rules).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sudoku_rules).visibility)
    }

    @Test fun gridListShowsTheStatesAndRestrictedGridsOpenThePaywall() {
        val main = difficulties()
        // Set before the list opens, so its rows are built from these states: grid 1 solved, grid
        // 2 started.
        Commons.sSudoku[0].grids[0].state = 2
        Commons.sSudoku[0].grids[1].state = 1
        val list = list(main)
        assertEquals(2, list.childCount)
        assertEquals(listOf("Grille n° 002", "Grille n° 003"), (0..1).map { text(row(list, it), R.id.sudoku_info) })
        assertEquals(listOf(app.getString(R.string.new_hp_resume), app.getString(R.string.new_hp_subscribe)),
                (0..1).map { text(row(list, it), R.id.new_hp_button_text) })
        row(list, 1).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, started().component!!.className)
        row(list, 0).performClick()
        val intent = started()
        assertEquals(SudokuActivity::class.java.name, intent.component!!.className)
        // The first row is grid 2, so the game starts with number 2 and the difficulty id as a
        // string.
        assertEquals("1" to 2, intent.getStringExtra("difficulty_id") to intent.getIntExtra("number", 0))
    }

    @Test fun gridFromTheListIsSolvedSavedAndLeadsToTheNextGrid() {
        ShadowLog.clear()
        row(list(), 0).performClick()
        val game = AppRun.follow()!!
        // Wysistat.send logs "account: page" under its tag, so the page view shows in the log.
        assertTrue(ShadowLog.getLogsForTag("Wysistat").any { it.msg.endsWith(": GameView") })
        solve(game, solutions[0])
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.sudoku_pop_up_background).visibility)
        assertTrue(text(game, R.id.sudoku_pop_up_info).matches(Regex("Grille résolue en \\d+ min \\d\\d s\\.")))
        assertEquals(2, state(1))
        Utils.loadSudoku(game)
        // Reloading from storage keeps the state, so it was saved and not only set in memory.
        assertEquals(2, state(1))
        game.findViewById<View>(R.id.sudoku_pop_up_continue).performClick()
        assertEquals(View.GONE, game.findViewById<View>(R.id.sudoku_pop_up_background).visibility)
        // Continue opens grid 1_2, whose cell (0, 2) shows 4, as solutions[1][2] is '4'.
        assertEquals("4", shown(game, 0, 2))
        solve(game, solutions[1])
        // Grid 3 opens the paywall for this user, so after grid 2 the pop-up offers only the
        // subscription.
        assertEquals(View.GONE, game.findViewById<View>(R.id.sudoku_pop_up_continue).visibility)
        game.findViewById<View>(R.id.sudoku_pop_up_subscribe).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, started().component!!.className)
    }

    @Test fun debugMenuResetsSolvesAndFastSolves() {
        val main = difficulties()
        main.findViewById<View>(R.id.games_sudoku_debug_menu).performClick()
        AppRun.idle()
        main.findViewById<View>(R.id.sudoku_debug_solve_almost_fully).performClick()
        // sSudoku[3] is the fourth difficulty, Expert. "Almost fully" solves every grid but its
        // last.
        assertEquals(listOf(2, 2, 0), Commons.sSudoku[3].grids.map { it.state })
        main.findViewById<View>(R.id.sudoku_debug_reset_progress).performClick()
        assertEquals(listOf(0, 0, 0), Commons.sSudoku[3].grids.map { it.state })
        val fast = main.findViewById<TextView>(R.id.sudoku_debug_fast_solving)
        fast.performClick()
        assertEquals("Fast solving ON", fast.text.toString())
        val game = game().get()
        // With fast solving on, this one entry solves grid 1_1.
        put(game, 0, 0, 8)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.sudoku_pop_up_background).visibility)
        assertEquals(2, state(1))
    }

    @Test fun conflictsCountMistakesAndReturnsWhichAreSavedAndRestored() {
        val run = game()
        val game = run.get()
        put(game, 0, 0, 3)                                  // 3 is given at the row's end
        val wrong = app.getColor(R.color.sudoku_wrong_text)
        assertEquals(wrong, cell(game, 0, 0).findViewById<TextView>(R.id.sudoku_single_number).currentTextColor)
        key(game, 8)                                        // replaces the 3: a return, no mistake
        assertEquals(app.getColor(R.color.sudoku_normal_text), cell(game, 0, 0).findViewById<TextView>(R.id.sudoku_single_number).currentTextColor)
        put(game, 0, 1, 8)                                  // conflicts with the 8 beside it
        game.findViewById<View>(R.id.sudoku_erase_layout).performClick()
        // Pausing and stopping the game writes its progress under the key "1_1".
        run.pause().stop()
        val save = Commons.sGson.fromJson(progress().getString("1_1", null), SudokuSavedData::class.java)
        // There are two mistakes (the 3, then the second 8) and two returns (the replaced 3 and
        // the erase).
        assertEquals(2 to 2, save.mistakes to save.returns)
        assertEquals(1, state(1))
        val again = game().get()
        assertEquals("8" to "", shown(again, 0, 0) to shown(again, 0, 1))
    }

    @Test fun pencilMarksToggleAndGiveWayToANumber() {
        val game = game().get()
        game.findViewById<View>(R.id.sudoku_pencil_layout).performClick()
        tap(game, 0, 0)
        // The 1 is toggled on, then off again, leaving marks 3 and 5, which are read back in
        // EDIT_NUMBER_IDS order.
        for (d in listOf(1, 5, 3, 1)) key(game, d)
        val notes = { SudokuFragment.EDIT_NUMBER_IDS.map { text(cell(game, 0, 0), it) }.filter { it.isNotEmpty() } }
        assertEquals(listOf("3", "5"), notes())
        game.findViewById<View>(R.id.sudoku_erase_layout).performClick()
        assertEquals(listOf<String>(), notes())
        // After the erase, still in pencil mode, 2 becomes a mark. The pen's 8 then clears it.
        key(game, 2)
        game.findViewById<View>(R.id.sudoku_pen_layout).performClick()
        key(game, 8)
        assertEquals("8" to listOf<String>(), shown(game, 0, 0) to notes())
    }

    @Test fun aFullGridWithAnErrorIsNotSolved() {
        val game = game().get()
        // The last empty cell gets '1' in place of the solution's digit, so the grid fills without
        // being solved.
        solve(game, solutions[0], last = '1')
        assertEquals(app.getString(R.string.games_sudoku_mistake), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(game.findViewById<View>(R.id.sudoku_pop_up_background).isShown)
        assertEquals(0, state(1))
    }

    @Test fun theLastGridOfADifficultyEndsItsGames() {
        val run = game(3)
        // Every grid of the difficulty is solved, so grid 3 has no next grid. Fast solving makes
        // one entry finish it.
        Commons.sSudoku[0].grids.forEach { it.state = 2 }
        Commons.sSudokuFastSolving = true
        put(run.get(), 0, 0, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.games_sudoku_all_games_played), shadowOf(dialog).message)
        dialog.dismiss()
        AppRun.idle()
        // Dismissing the dialog finishes the game.
        assertTrue(run.get().isFinishing)
    }
}
