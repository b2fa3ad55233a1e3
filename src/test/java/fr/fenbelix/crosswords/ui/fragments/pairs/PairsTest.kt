package fr.fenbelix.crosswords.ui.fragments.pairs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.pairs.PairItem
import fr.fenbelix.crosswords.data.model.pairs.PairSave
import fr.fenbelix.crosswords.ui.activities.PairsActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The pairs menu and game, from the app's start as a user would, then the rules of the game. */
@RunWith(RobolectricTestRunner::class)
class PairsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read goes back to the preferences and sees the game's latest
     * writes; saved is null when no board is stored.
     */
    private val prefs get() = app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
    private val saved get() = prefs.getString("fr.fenbelix.crosswords.prefs_save.pairs_saved", null)
    private val plays get() = prefs.getInt("fr.fenbelix.crosswords.prefs_save.pairs_plays", 0)
    private fun board() = Commons.sGson.fromJson(saved, PairSave::class.java).items

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Cells are children in column-major order at x * 4 + y, so cell(1, 2) is child 6.
     */
    private fun Activity.cell(x: Int, y: Int) = findViewById<ViewGroup>(R.id.items).getChildAt(x * 4 + y)
    /**
     * The list runs column by column: indices 0 to 3 are the x = 0 column, top to bottom, so index
     * y is the left cell of row y.
     */
    private fun Activity.cellTexts() = (0 until 16).map { cell(it / 4, it % 4).findViewById<TextView>(R.id.pairs_card_text).text.toString() }

    /** Drives a swipe through the board's touch listener, from the centre of one cell to another's. */
    private fun Activity.swipe(x0: Int, y0: Int, x1: Int, y1: Int) {
        val board = findViewById<View>(R.id.items)
        // Centres come from the layout params' margins, so no measured layout is needed to aim the
        // swipe.
        fun centre(x: Int, y: Int) = (cell(x, y).layoutParams as FrameLayout.LayoutParams).let {
            Pair(it.leftMargin + it.width / 2f, it.topMargin + it.height / 2f)
        }
        val (fromX, fromY) = centre(x0, y0)
        val (toX, toY) = centre(x1, y1)
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share the down time t and are 100 ms apart.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    /** Stores [rows] (top to bottom, item names, "." for EMPTY) as the saved board and opens the game on it. */
    private fun game(goldItems: Int, vararg rows: String): ActivityController<PairsActivity> {
        val cells = rows.map { row -> row.split(" ").map { if (it == ".") PairItem.EMPTY else PairItem.valueOf(it) } }
        // This transposes the rows into items[x][y] = cells[y][x]; in "B B . ." as row 1,
        // items[0][1] and items[1][1] are B.
        val items = Array(4) { x -> Array(4) { y -> cells[y][x] } }
        // commit() writes synchronously, so the activity finds the board when it is set up.
        prefs.edit().putString("fr.fenbelix.crosswords.prefs_save.pairs_saved", Commons.sGson.toJson(PairSave(goldItems, items))).commit()
        return Robolectric.buildActivity(PairsActivity::class.java).setup()
    }

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test fun menuPlaysResumesOrOpensThePaywall() {
        val main = AppRun.start()
        main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_games).performClick()
        AppRun.idle()
        main.findViewById<View>(R.id.crosswords_games_pairs).performClick()
        AppRun.idle()
        assertEquals(app.getString(R.string.new_hp_play), main.text(R.id.new_hp_button_text))
        main.findViewById<View>(R.id.games_pairs_rules).performClick()
        assertTrue(main.shown(R.id.pairs_rules))
        main.findViewById<View>(R.id.pairs_clickable).performClick()
        assertTrue(AppRun.follow() is PairsActivity)

        // Today's play is spent and so are the five lifetime ones: the countdown and the paywall.
        prefs.edit().putInt("fr.fenbelix.crosswords.prefs_save.pairs_plays", 5).commit()
        AppRun.idle(1)
        assertEquals(app.getString(R.string.new_hp_subscribe), main.text(R.id.new_hp_button_text))
        // The countdown is HH:MM:SS with hours from 00 to 23.
        assertTrue(main.text(R.id.pairs_timer).matches(Regex(app.getString(R.string.new_hp_time, "([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d"))))
        main.findViewById<View>(R.id.pairs_clickable).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, started().component!!.className)

        // A saved board still resumes.
        prefs.edit().putString("fr.fenbelix.crosswords.prefs_save.pairs_saved", "{\"goldItems\":0,\"items\":[]}").commit()
        AppRun.idle(1)
        assertEquals(app.getString(R.string.new_hp_resume), main.text(R.id.new_hp_button_text))
        main.findViewById<View>(R.id.pairs_clickable).performClick()
        assertEquals(PairsActivity::class.java.name, started().component!!.className)
    }

    @Test fun gameDealsABoardPlaysASwipeAndRestoresItOnReturn() {
        val main = AppRun.start()
        main.findViewById<View>(R.id.new_pairs_clickable).performClick()
        var game = Robolectric.buildActivity(PairsActivity::class.java, started()).setup()
        val dealt = game.get().cellTexts()
        assertTrue(dealt.count { it == "A" } in 3..6 && dealt.all { it == "A" || it == "" })
        // Dealing a new board counts one play; resuming the saved one leaves the count at 1.
        assertEquals(1, plays)

        // A row with at most one item (one there is, with six items at most) slides without a merge:
        // one empty cell fewer, a new item at its far edge.
        val row = (0 until 4).first { y -> (0 until 4).count { x -> dealt[x * 4 + y] == "A" } <= 1 }
        game.get().swipe(0, row, 3, row)
        val played = game.get().cellTexts()
        assertEquals(dealt.count { it == "" } - 1, played.count { it == "" })
        // played[row] is cell(0, row), the edge opposite a rightward swipe, where the new item
        // must land.
        assertTrue(played[row] in listOf("A", "B", "C"))

        game.get().onBackPressed()
        // Destroying the game makes the reopened one start from the save alone.
        game.pause().stop().destroy()
        main.findViewById<View>(R.id.new_pairs_clickable).performClick()
        game = Robolectric.buildActivity(PairsActivity::class.java, started()).setup()
        assertEquals(played, game.get().cellTexts())
        assertEquals(1, plays)
    }

    @Test fun mergesClimbTheChainToGoldAndGoldPairsGo() {
        // Rows: right, left, right, left.
        var game = game(0, ". . A A", "B B . .", ". . C C", "D D . .")
        game.get().run { swipe(0, 0, 3, 0); swipe(3, 1, 0, 1); swipe(0, 2, 3, 2); swipe(3, 3, 0, 3) }
        game.pause()
        // The board is read from the save, which the assertions expect to be written by the time
        // the game is paused.
        assertEquals(listOf("B", "C", "D", "E"), listOf(board()[3][0], board()[0][1], board()[3][2], board()[0][3]).map { it.name })

        // Columns: down, up, down, up.
        game = game(0, ". F . DARK_BLUE", ". F . DARK_BLUE", "E . LIGHT_BLUE .", "E . LIGHT_BLUE .")
        game.get().run { swipe(0, 0, 0, 3); swipe(1, 3, 1, 0); swipe(2, 0, 2, 3); swipe(3, 3, 3, 0) }
        game.pause()
        // Each merge steps up one item: E to F, F to LIGHT_BLUE, LIGHT_BLUE to DARK_BLUE,
        // DARK_BLUE to BRONZE.
        assertEquals(listOf("F", "LIGHT_BLUE", "DARK_BLUE", "BRONZE"), listOf(board()[0][3], board()[1][0], board()[2][3], board()[3][0]).map { it.name })

        game = game(0, ". . BRONZE BRONZE", "SILVER SILVER . .", "GOLD GOLD . .", ". . . .")
        // Row 2 swipes leftward, so the GOLD pair reaches the edge and leaves the board, raising
        // goldItems from 0 to 1.
        game.get().run { swipe(0, 0, 3, 0); swipe(3, 1, 0, 1); swipe(3, 2, 0, 2) }
        game.pause()
        // BRONZE merges into SILVER and SILVER into GOLD, both at the swipe's destination edge.
        assertEquals(listOf(PairItem.SILVER, PairItem.GOLD), listOf(board()[3][0], board()[0][1]))
        assertEquals(listOf(PairItem.EMPTY, PairItem.EMPTY), listOf(board()[0][2], board()[1][2]))
        assertEquals(1, Commons.sGson.fromJson(saved, PairSave::class.java).goldItems)
    }

    @Test fun endOfGameScoresTheBoardAndGoldAndKeepsThePairsRecord() {
        // An unrelated record is preset so the pairs record must go to its own key and leave this
        // one at 100000.
        app.getSharedPreferences("achievements", Context.MODE_PRIVATE).edit().putInt("achievements.word_fresh_max_score", 100000).commit()
        val game = game(1, "D E F F", "E F D E", "D E F D", "E F D E")
        val activity = game.get()
        assertTrue(!activity.shown(R.id.pairs_result_screen))
        activity.swipe(0, 0, 3, 0)

        // The board's points (592 and the new item), plus two GOLD per gold pair removed.
        val score = 592 + 4 * "ABC".indexOf(activity.cellTexts()[0]) + 2048
        assertTrue(activity.shown(R.id.pairs_result_screen) && activity.shown(R.id.pairs_new_record))
        assertEquals(score.toString(), activity.text(R.id.pairs_score))
        // With goldItems at 1, "x 2" for 2048 points means 1024 for each GOLD.
        assertEquals("x 2" to "2048", activity.text(R.id.pair_gold_multiply) to activity.text(R.id.pair_gold_points))
        val records = app.getSharedPreferences("achievements", Context.MODE_PRIVATE)
        assertEquals(score to 100000, records.getInt("achievements.pairs_max_score", -1) to records.getInt("achievements.word_fresh_max_score", -1))
        // The end of the game removes the saved board.
        assertNull(saved)

        // Replay deals a new board, counted as a play.
        assertTrue(activity.shown(R.id.pairs_reset_layout) && !activity.shown(R.id.pairs_subscribe_layout))
        activity.findViewById<View>(R.id.pairs_reset).performClick()
        assertTrue(!activity.shown(R.id.pairs_result_screen) && activity.cellTexts().count { it == "A" } in 3..6)
        // The play count was 0 because this game opened on a stored board, so the replay brings it
        // to 1.
        assertEquals(1, plays)
    }
}
