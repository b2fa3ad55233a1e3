package fr.fenbelix.crosswords.ui.fragments.crosswords

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.communication.RestClient
import fr.fenbelix.crosswords.data.model.crossword.Crossword
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.views.VirtualKeyboard
import fr.fenbelix.crosswords.utils.ActivityHelper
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import stubs.server.assets.AssetsServer
import java.io.File

/** The crossword jobs from the app's start (laclos grids, the grid screen, daily grids, my games), then the rules of the grid screen. */
@RunWith(RobolectricTestRunner::class)
class CrosswordsTest {
    /**
     * The cached families, save descriptors and downloaded data are shared across tests; they are
     * cleared so that each test loads its grids again.
     */
    @Before fun reset() {
        Commons.sData.clear()
        Commons.sSaveDataDescriptor.clear()
        DownloadableCrossword.values().forEach { it.data = null }
    }

    @Test fun laclosHomeAndFamilyListOpenGridsOrThePaywall() {
        val main = AppRun.start()
        tab(main, R.id.bottom_bar_games)
        click(main.findViewById(R.id.crosswords_games_laclos))
        // These labels come from the bundled grid data.
        assertTrue(texts(main).containsAll(listOf("Petites grilles (5 × 5)", "Mots fléchés (5 × 5)", "Grilles express (5 × 5)", "Grille 3")))
        val tiles = main.findViewById<View>(R.id.crossword_hp_items).all(R.id.crosswords_grid_clickable)
        // The third home tile is restricted and leads to the paywall, while the fourth opens its
        // family list.
        click(tiles[2])
        assertEquals(PremiumSubscribeActivity::class.java.name, next().component!!.className)
        click(tiles[3])
        val list = (main as FragmentActivity).supportFragmentManager.fragments.last { it is FamilyListFragment }.requireView()
        assertTrue(texts(list).containsAll(listOf("Petites grilles", "Grille 5x5 n° 1", "Grille 5x5 n° 3")))
        click(list.all(R.id.crossword_hp_clickable)[1])
        // The second grid of family 1 opens with crossword id 2; downloadable_type -1 marks a
        // bundled grid.
        assertEquals(listOf(1, 2, -1), next().run { listOf("family_id", "crossword_id", "downloadable_type").map { getIntExtra(it, 0) } })
    }

    @Test fun launchersGivenNoActivityStartNothing() {
        // With a null activity, every launcher returns without starting anything.
        ActivityHelper.openCrosswordsActivity(null, 1, 2, -1)
        ActivityHelper.openDecodeur(null, 3, "Cinéma", 0, 12)
        ActivityHelper.openLoginWebViewActivity(null, false, "parameters")
        assertNull(next())
    }

    @Test fun gridPlayedToTheEndOnTheKeyboard() {
        val main = AppRun.start()
        // Seeds the solved counter at 4, so the increment made by solving this grid can be seen.
        val solved = main.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", 0).apply { edit().putInt(Commons.PREFS_SAVE_TOTAL_SOLVED, 4).commit() }
        click(main.findViewById<View>(R.id.new_hp_laclos_1).findViewById(R.id.new_hp_clickable))
        val screen = opened()
        assertEquals(listOf("1", "Elle permet de trouver son chemin"), listOf(R.id.crossword_hint_number, R.id.crossword_hint).map { screen.findViewById<TextView>(it).text.toString() })
        // Leaving one wrong letter makes the grid complete but lost, and the lose dialog appears.
        val solution = play(screen, "crosswords/1_1.json", wrongLast = true)
        assertEquals(screen.getString(R.string.crosswords_loose), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
        type(screen, '<')
        // After the erase the cursor is back on the wrong cell, so its correct letter is typed
        // there.
        type(screen, solution[grid(screen).run { positionX to positionY }]!!)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.crosswords_pop_up_background).visibility)
        assertTrue(texts(screen).containsAll(listOf("Bien joué !", screen.getString(R.string.crosswords_result_free))))
        assertEquals(5, solved.getInt(Commons.PREFS_SAVE_TOTAL_SOLVED, 0))
        click(screen.findViewById(R.id.crosswords_pop_up_subscribe))
        assertEquals(PremiumSubscribeActivity::class.java.name, next().component!!.className)
        leave(screen)
        assertEquals(2, Commons.sData[0].crosswords[0].status)
    }

    @Test fun dailyGridsDownloadedShownAndPlayed() {
        // Points the client at the local stub server before the app starts; the private setup
        // method is called by reflection so the client is rebuilt with that address.
        System.setProperty("crosswords.server.assets", AssetsServer().url)
        RestClient::class.java.getDeclaredMethod("setupRestCrosswordsClient").apply { isAccessible = true }.invoke(RestClient)
        val main = AppRun.start()
        // Waits until both daily grids have downloaded and their cards are shown.
        until { listOf(R.id.new_hp_mots_croises_main, R.id.new_hp_mots_fleches_main).all { main.findViewById<View>(it).isShown } }
        click(main.findViewById(R.id.new_hp_mots_fleches_main_clickable))
        val screen = opened()
        // This grid shows no clue number, only the clue text.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.crossword_hint_number).visibility)
        assertEquals("Discussion", screen.findViewById<TextView>(R.id.crossword_hint).text)
        "DE".forEach { type(screen, it) }
        // Typing follows the clue downward in column 1, and the third cell stays empty.
        assertEquals(listOf("D", "E", ""), listOf(0, 1, 2).map { letter(screen, 1, it) })
        val clue = screen.findViewById<View>(R.id.crossword_main_layout).all(R.id.crossword_hint_1).first { (it as TextView).text == "Discussion" }
        assertEquals("Pronom", (clue.parent as View).findViewById<TextView>(R.id.crossword_hint_2).text)
        // A clue cell holds two clues, and each tap switches the current clue between them.
        click(clue.parent as View)
        assertEquals("Pronom", screen.findViewById<TextView>(R.id.crossword_hint).text)
        click(clue.parent as View)
        assertEquals("Discussion", screen.findViewById<TextView>(R.id.crossword_hint).text)
        play(screen, DownloadableCrossword.FLECHES.data!!.crosswords.last().getFile(screen, DownloadableCrossword.FLECHES).readText())
        click(screen.findViewById(R.id.crosswords_pop_up_return))
        leave(screen)
        // After this play, only the last arrow grid is open to a non-premium user.
        assertEquals(listOf(true, true, false), DownloadableCrossword.FLECHES.data!!.crosswords.map { it.isRestricted })
        click(main.findViewById(R.id.new_hp_mots_fleches_more_clickable))
        val list = (main as FragmentActivity).supportFragmentManager.fragments.last { it is FamilyListFragment }.requireView()
        assertEquals(2, list.all(R.id.crossword_hp_clickable).size)
        click(list.all(R.id.crossword_hp_clickable)[0])
        assertEquals(PremiumSubscribeActivity::class.java.name, next().component!!.className)
        tab(main, R.id.bottom_bar_games)
        click(main.findViewById(R.id.crosswords_games_fenbelix))
        val normal = main.supportFragmentManager.fragments.last { it is FamilyListFragment }.requireView()
        assertTrue(texts(normal).contains("Mots croisés"))
        // Opening this entry downloads its grid first, so the screen waits for it to load.
        click(normal.all(R.id.crossword_hp_clickable).last())
        val older = opened()
        assertEquals("Il adoucit le café", older.findViewById<TextView>(R.id.crossword_hint).text)
        assertTrue(DownloadableCrossword.NORMAL.data!!.crosswords.first().isDownloaded)
    }

    @Test fun myGamesResumeOngoingAndRestartEndedGrids() {
        val main = AppRun.start()
        click(main.findViewById<View>(R.id.new_hp_laclos_1).findViewById(R.id.new_hp_clickable))
        var screen = opened()
        type(screen, 'X')
        type(screen, 'A')
        // Choice 2 checks the whole grid: the first letter is marked wrong and the second right.
        choose(screen, R.id.crosswords_check, 2)
        assertEquals(listOf(R.drawable.crosswords_checked_nok, R.drawable.crosswords_checked_ok), listOf(0, 1).map { icon(screen, it, 0) })
        leave(screen)
        tab(main, R.id.bottom_bar_plays)
        assertTrue(texts(main).containsAll(listOf("Grille 5x5 n° 1")))
        click(main.findViewById(R.id.crossword_hp_clickable))
        screen = opened()
        assertEquals(listOf("X", "A", ""), listOf(0, 1, 2).map { letter(screen, it, 0) })
        assertEquals(R.drawable.crosswords_checked_nok, icon(screen, 0, 0))
        // Choice 2 of help fills the whole grid and closes the screen.
        choose(screen, R.id.crosswords_help, 2)
        assertTrue(screen.isFinishing)
        leave(screen)
        tab(main, R.id.bottom_bar_games)
        tab(main, R.id.bottom_bar_plays)
        // An ended grid leaves the ongoing list.
        assertFalse(texts(main).contains("Grille 5x5 n° 1"))
        click(main.findViewById(R.id.crosswords_ended))
        click(main.findViewById(R.id.crossword_hp_clickable))
        // The negative button opens the finished grid for viewing: it has no keyboard (height 0)
        // and no check or help buttons.
        click(main.findViewById(R.id.crosswords_pop_up_negative))
        screen = opened()
        assertEquals(listOf(0, View.GONE, View.GONE), listOf(screen.findViewById<View>(R.id.crossword_virtual_keyboard).layoutParams.height) + listOf(R.id.crosswords_check, R.id.crosswords_help).map { screen.findViewById<View>(it).visibility })
        assertEquals("C", letter(screen, 0, 0))
        leave(screen)
        click(main.findViewById(R.id.crossword_hp_clickable))
        assertEquals(main.getString(R.string.crossword_pop_up_finished_title), main.findViewById<TextView>(R.id.crosswords_pop_up_title).text)
        // The positive button restarts the finished grid, so its letters are empty.
        click(main.findViewById(R.id.crosswords_pop_up_positive))
        screen = opened()
        assertEquals("", letter(screen, 0, 0))
    }

    @Test fun cluesAreWalkedInBothDirectionsAndListed() {
        val screen = open(3, 1)
        val hint = screen.findViewById<TextView>(R.id.crossword_hint)
        // Tapping the clue bar switches to the other clue of the current cell.
        click(screen.findViewById(R.id.crossword_hint_layout_clickable))
        assertEquals("Pré", hint.text)
        click(screen.findViewById(R.id.crossword_arrow_right))
        assertEquals("Il roule sur des rails", hint.text)
        // The arrows walk through clues in order: two steps left from "Il roule sur des rails"
        // pass "Pré" and reach "Réfléchit".
        repeat(2) { click(screen.findViewById(R.id.crossword_arrow_left)) }
        assertEquals("Réfléchit", hint.text)
        click(screen.findViewById(R.id.crossword_arrow_right))
        assertEquals("Pré", hint.text)
        "CH<".forEach { type(screen, it) }
        // The erase clears the H and moves the cursor back to its cell.
        assertEquals(listOf("C", "", ""), listOf(0, 1, 2).map { letter(screen, 0, it) })
        assertEquals(0 to 1, grid(screen).run { positionX to positionY })
        click(screen.findViewById(R.id.crosswords_list))
        val list = screen.findViewById<View>(R.id.crosswords_questions_recycler)
        assertEquals(listOf("1.", "Pré", "C"), texts(list).take(3))
        // Tapping the fourth letter box of a listed clue moves the grid cursor to that cell.
        click((list.all(R.id.crossword_question_letters)[0] as ViewGroup).getChildAt(3))
        assertEquals(0 to 3, grid(screen).run { positionX to positionY })
        click(screen.findViewById(R.id.crosswords_questions_horizontal))
        assertEquals(listOf("1.", "Fibre textile"), texts(list).take(2))
        screen.onBackPressed()
        // Back closes the clue list, not the screen.
        assertFalse(screen.isFinishing || screen.findViewById<View>(R.id.crossword_questions_list).isShown)
    }

    @Test fun rotatedGridScreenKeepsOneGrid() {
        ActivityHelper.openCrosswordsActivity(AppRun.start(), 3, 1, -1)
        val screen = Robolectric.buildActivity(CrosswordActivity::class.java, next()).setup().recreate().get()
        // After a recreate, the grid container must hold exactly one grid fragment.
        assertEquals(1, screen.supportFragmentManager.fragments.count { it.id == R.id.fragment_container })
    }

    @Test fun checkAndHelpMarkLettersAndWords() {
        val screen = open(3, 2)
        "RX".forEach { type(screen, it) }
        choose(screen, R.id.crosswords_check, 1)
        // Choice 1 checks the current word letter by letter.
        assertEquals(listOf(R.drawable.crosswords_checked_ok, R.drawable.crosswords_checked_nok), listOf(0, 1).map { icon(screen, it, 0) })
        choose(screen, R.id.crosswords_help, 0)
        type(screen, 'Z')
        // The letter revealed by help stays in place, with its help mark, after the next key.
        assertEquals("C" to R.drawable.crosswords_help, letter(screen, 2, 0) to icon(screen, 2, 0))
        choose(screen, R.id.crosswords_help, 1)
        assertEquals("RICHE", (0..4).joinToString("") { letter(screen, it, 0) })
        choose(screen, R.id.crosswords_help, 2)
        // Revealing the whole grid shows the rate-me pop-up.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.crosswords_pop_up_rate_me_background).visibility)
    }

    @Test fun clueCellGridsHaveTheirFirstClueInTheTopLeftCorner() {
        // Reads bundled and stub grid files named "n.json" or "n_n.json", and keeps only grids
        // that have clue cells.
        val grids = (File("src/main/assets/crosswords").listFiles()!!.asSequence() + File("stubs/server/data/assets/motsfleches").walk()).filter { it.name.matches(Regex("\\d+(_\\d+)?\\.json")) }
            .map { Commons.sGson.fromJson(it.readText(), Crossword::class.java) }.filter { grid -> grid.horizontal.any { it.hintInfo != null } }.toList()
        // Exactly five such grids exist, and each must have a clue at (0, 0) whose word starts at
        // (0, 1) across or at (1, 0) down.
        assertEquals(List(5) { true }, grids.map { grid ->
            (grid.horizontal.map { it to (0 to 1) } + grid.vertical.map { it to (1 to 0) }).any { (q, start) -> q.hintInfo!!.run { x == 0 && y == 0 } && q.x to q.y == start }
        })
    }

    /** Opens a bundled grid as the app does, from its main screen. */
    private fun open(family: Int, id: Int): Activity {
        ActivityHelper.openCrosswordsActivity(AppRun.start(), family, id, -1)
        return opened()
    }

    /** The crossword screen that was just started, once its grid is on screen. */
    private fun opened(): Activity {
        val screen = AppRun.follow()!!
        until { grid(screen).isCrosswordLoaded }
        return screen
    }

    /** Types the grid's letters where the cursor goes, until the end pop-up; the last one wrong if [wrongLast]. */
    private fun play(screen: Activity, grid: String, wrongLast: Boolean = false): Map<Pair<Int, Int>, Char> {
        // Takes either an asset path or raw grid JSON.
        val json = if (grid.endsWith(".json")) screen.assets.open(grid).reader().readText() else grid
        val solution = HashMap<Pair<Int, Int>, Char>()
        Commons.sGson.fromJson(json, Crossword::class.java).run {
            // Hyphens take no cell; a word across fills x + i, and a word down fills y + i.
            horizontal.forEach { q -> q.word.replace("-", "").forEachIndexed { i, c -> solution[q.x + i to q.y] = c } }
            vertical.forEach { q -> q.word.replace("-", "").forEachIndexed { i, c -> solution[q.x to q.y + i] = c } }
        }
        val fragment = grid(screen)
        while (screen.findViewById<View>(R.id.crosswords_pop_up_background).visibility != View.VISIBLE) {
            val left = solution.keys.count { letter(screen, it.first, it.second).isEmpty() }
            // Stops once every cell is filled, so the loop cannot run forever if the pop-up never
            // appears.
            if (left == 0) break
            // Relies on the cursor moving forward after each key, because the next letter is taken
            // from wherever the cursor now stands.
            type(screen, if (wrongLast && left == 1) 'W' else solution[fragment.positionX to fragment.positionY]!!)
        }
        return solution
    }

    private fun grid(screen: Activity) = (screen as FragmentActivity).supportFragmentManager.findFragmentByTag(CrosswordActivity.CROSSWORD_TAG) as SingleCrosswordFragment

    /**
     * The grid layout's first child holds one row per y, and each row holds one cell per x.
     */
    private fun cell(screen: Activity, x: Int, y: Int) = ((screen.findViewById<ViewGroup>(R.id.crossword_main_layout).getChildAt(0) as ViewGroup).getChildAt(y) as ViewGroup).getChildAt(x)

    private fun letter(screen: Activity, x: Int, y: Int) = cell(screen, x, y).findViewById<TextView>(R.id.crossword_letter).text.toString()

    private fun icon(screen: Activity, x: Int, y: Int) = shadowOf(cell(screen, x, y).findViewById<ImageView>(R.id.crosswords_gfx).drawable).createdFromResId

    /** Touches the key of the VirtualKeyboard that shows [key] (the erase key for '<'). */
    private fun type(screen: Activity, key: Char) {
        val keyboard = screen.findViewById<VirtualKeyboard>(R.id.crossword_virtual_keyboard)
        val label = if (key == '<') screen.getString(R.string.erase) else key.toString()
        val view = keyboard.allViews().first { it is TextView && it.text.toString() == label }
        // The key is found by where it is drawn, so a down-and-up touch is sent at its centre in
        // screen coordinates.
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            keyboard.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        AppRun.idle()
    }

    /** Clicks [button] and picks the [item]-th choice of its dialog (letter, word, grid). */
    private fun choose(screen: Activity, button: Int, item: Int) {
        click(screen.findViewById(button))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        // Lets the dialog's choice take effect before anything is checked.
        AppRun.idle(1)
    }

    /** Back from [screen] as Android does it: the screen closes and pauses, which saves its game. */
    private fun leave(screen: Activity) {
        // Help on the whole grid has already closed the screen, so back is only pressed when it is
        // still open.
        if (!screen.isFinishing) screen.onBackPressed()
        // Pausing is what saves the game, so tests that reopen a grid depend on this call.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen)
        AppRun.idle(1)
    }

    private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun tab(main: Activity, id: Int) = click(main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(id))

    private fun click(view: View) {
        view.performClick()
        AppRun.idle(1)
    }

    /** Runs the main looper while background work (grid parsing, downloads) goes on, until [done]. */
    private fun until(done: () -> Boolean) {
        // Polls up to 200 times with a 50 ms sleep, about 10 seconds in all, then fails if the
        // condition is still false.
        repeat(200) { if (done()) return; Thread.sleep(50); AppRun.idle(1) }
        assertTrue(done())
    }

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    private fun texts(root: View) = root.allViews().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * Lists the views depth-first, with the root first.
     */
    private fun View.allViews(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

    /**
     * Keeps only the matching views that are shown, so hidden list entries are not counted.
     */
    private fun View.all(id: Int) = allViews().filter { it.id == id && it.isShown }
}
