package fr.fenbelix.crosswords.ui.fragments.decodeur

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.model.Configuration
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.ui.activities.DecodeurActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DecodeurTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Solved counts are keyed by category id as a string, e.g. "1" for category 1.
     */
    private val solved = app.getSharedPreferences("fr.fenbelix.crosswords.prefs_decodeur_solved_quotes", Context.MODE_PRIVATE)

    /**
     * Commons holds static state, so it is reset before each test to a non-premium run with no
     * user.
     */
    @Before fun notPremium() {
        Commons.isPremiumFromSubscription = false
        Commons.user = null
        Commons.configuration = Configuration()
    }

    @Test fun theMenuListsEachCategoryWithItsProgress() {
        // Category 1 has 10 solved, category 3 has 4, category 2 none; the denominators 12, 5 and
        // 4 come from the database.
        solved.edit().putInt("1", 10).putInt("3", 4).commit()
        val main = openMenu(AppRun.start())
        assertEquals(DecodeurDatabaseHelper.getCategories(app).map { it.name }, rows(main).map { it.text(R.id.decodeur_name) })
        assertEquals(listOf("10/12", "0/5", "4/4"), rows(main).map { it.text(R.id.decodeur_info) })
        assertEquals(listOf(HPButtonState.SUBSCRIBE, HPButtonState.PLAY, HPButtonState.ENDED).map { app.getString(it.textId) },
            rows(main).map { it.text(R.id.new_hp_button_text) })
        // Past the ten free quotations of a category, the row leads to the paywall.
        rows(main)[0].performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        rows(main)[2].performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        (main.findViewById<View>(R.id.recyclerview).parent as View).findViewById<View>(R.id.decodeur_rules).performClick()
        assertTrue(main.findViewById<View>(R.id.decodeur_rules).isShown)
    }

    @Test fun aQuotationIsDecodedOnTheKeyboardAndTheNextOneFollows() {
        val main = openMenu(AppRun.start())
        rows(main)[0].performClick()
        val game = AppRun.follow()!!
        val quote = DecodeurDatabaseHelper.getQuote(app, DecodeurDatabaseHelper.getQuoteId(app, 1, 1))!!
        // The cryptogram: each hidden letter shows the symbol that the permutation gives it.
        assertEquals(quote.processedQuotation.count { it in 'A'..'Z' && it !in quote.letters }, cells(game).size)
        // The permutation is indexed by the letter's offset from 'A': a cell tagged "C" shows
        // permutation[2].
        for (cell in cells(game)) assertEquals(quote.permutation[(cell.tag as String)[0] - 'A'].toString(), (cell.parent as View).text(R.id.hint))
        // A given letter is dimmed on the keyboard and can't be typed.
        select(game, cells(game)[0].tag as String)
        type(game, quote.letters[0])
        assertEquals("", cells(game)[0].text.toString())
        for (letter in cells(game).map { it.tag as String }.distinct()) { select(game, letter); type(game, letter[0]) }
        assertTrue(game.findViewById<View>(R.id.quote_view).isShown)
        assertEquals(quote.quotation, game.text(R.id.quote_quote))
        // Solving raises category 1's count from 0 to 1.
        assertEquals(1, solved.getInt("1", 0))
        AppRun.idle(8)
        assertTrue(game.findViewById<View>(R.id.crosswords_pop_up_background).isShown)
        // After the first quotation, the end popup offers Continue without the subscription.
        assertFalse(game.findViewById<View>(R.id.crosswords_pop_up_subscribe).isShown)
        game.findViewById<View>(R.id.crosswords_pop_up_continue).performClick()
        assertEquals("- " + DecodeurDatabaseHelper.getQuote(app, DecodeurDatabaseHelper.getQuoteId(app, 1, 2))!!.author, game.text(R.id.author))
        assertFalse(game.findViewById<View>(R.id.crosswords_pop_up_background).isShown)
        game.onBackPressed()
        main.onBackPressed()
        // The reopened menu reloads its rows and shows the new count.
        assertEquals("1/12", rows(openMenu(main))[0].text(R.id.decodeur_info))
    }

    @Test fun checkMarksEachLetterAndHelpRevealsAndLocksIt() {
        // "RIEN NE SERT DE COURIR ; IL FAUT PARTIR A POINT.", with I and R given.
        val game = Robolectric.buildActivity(DecodeurActivity::class.java, intent(1, 1)).setup().get()
        select(game, "T"); type(game, 'T')
        select(game, "N"); type(game, 'E')
        select(game, "T"); choose(game, R.id.games_check, 0)
        assertEquals(R.drawable.crosswords_checked_ok, mark(game, "T"))
        // A letter checked right, or revealed, can be neither typed over nor erased.
        type(game, 'X')
        type(game, null)
        assertEquals("T", letter(game, "T"))
        select(game, "E"); choose(game, R.id.games_help, 0)
        type(game, null)
        assertEquals("E", letter(game, "E"))
        assertEquals(R.drawable.crosswords_help, mark(game, "E"))
        // Check grid marks the N cells wrong, though they hold the letter that help gave to E.
        choose(game, R.id.games_check, 1)
        assertEquals(R.drawable.crosswords_checked_nok, mark(game, "N"))
        // A letter marked wrong can still be erased, and retyping it clears the mark.
        select(game, "N"); type(game, null)
        assertEquals("", letter(game, "N"))
        type(game, 'N')
        assertEquals(R.drawable.transparent_image, mark(game, "N"))
        // A full grid with two letters swapped is said to hold errors; help on the grid solves it.
        val rest = cells(game).map { it.tag as String }.distinct() - setOf("T", "N", "E")
        for (letter in rest.dropLast(2)) { select(game, letter); type(game, letter[0]) }
        // The last two letters are swapped, so the grid is full but wrong.
        select(game, rest[rest.size - 2]); type(game, rest.last()[0])
        select(game, rest.last()); type(game, rest[rest.size - 2][0])
        assertEquals(app.getString(R.string.crosswords_loose), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(game.findViewById<View>(R.id.quote_view).isShown)
        choose(game, R.id.games_help, 1)
        assertTrue(game.findViewById<View>(R.id.quote_view).isShown)
    }

    @Test fun aRotatedQuotationKeepsOneScreen() {
        // recreate() rebuilds the activity as on rotation; a second fragment in the container
        // would mean a duplicate was added.
        val game = Robolectric.buildActivity(DecodeurActivity::class.java, intent(1, 1)).setup().recreate().get()
        assertEquals(1, game.supportFragmentManager.fragments.count { it.id == R.id.fragment_container })
    }

    /** The fragment reads System.currentTimeMillis, which follows the looper's clock once instrumented. */
    @Config(instrumentedPackages = ["fr.fenbelix.crosswords.ui.fragments.decodeur"])
    @Test fun theSolveTimeCountsEverySessionAndTheTenthQuotationLeadsToThePaywall() {
        // Position 10 is the tenth quotation, the last free one, so the end popup offers only the
        // subscription.
        val controller = Robolectric.buildActivity(DecodeurActivity::class.java, intent(1, 10)).setup()
        val game = controller.get()
        // Three 30-second spells in two sessions and a third must add up to "1min 30sec", so time
        // is kept across pause and resume.
        repeat(2) {
            AppRun.idle(30)
            controller.pause().stop().restart().resume()
        }
        AppRun.idle(30)
        choose(game, R.id.games_help, 1)
        AppRun.idle(8)
        // Html.fromHtml strips the markup so the text compares with the displayed one.
        assertEquals(Html.fromHtml(app.getString(R.string.decodeur_end_game_subscribe, "1min 30sec")).toString(), game.text(R.id.crosswords_pop_up_info))
        assertFalse(game.findViewById<View>(R.id.crosswords_pop_up_continue).isShown)
        game.findViewById<View>(R.id.crosswords_pop_up_subscribe).performClick()
        assertEquals(PremiumSubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Config(instrumentedPackages = ["fr.fenbelix.crosswords.ui.fragments.decodeur"])
    @Test fun aLetterHelpThatFillsTheLastCellsCountsTheSolveTimeOnce() {
        val game = Robolectric.buildActivity(DecodeurActivity::class.java, intent(1, 1)).setup().get()
        val letters = cells(game).map { it.tag as String }.distinct()
        for (letter in letters.dropLast(1)) { select(game, letter); type(game, letter[0]) }
        AppRun.idle(30)
        select(game, letters.last()); choose(game, R.id.games_help, 0)
        AppRun.idle(8)
        // One 30-second spell must read "30sec": the letter help that ends the game adds its time
        // once, not twice.
        assertEquals(Html.fromHtml(app.getString(R.string.decodeur_end_game_normal, "30sec")).toString(), game.text(R.id.crosswords_pop_up_info))
    }

    /** Opens the décodeur menu from the Games tab. */
    private fun openMenu(main: Activity): Activity {
        main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_games).performClick()
        AppRun.idle()
        main.findViewById<View>(R.id.crosswords_games_decodeur).performClick()
        AppRun.idle()
        return main
    }

    /**
     * A RecyclerView's children are only its laid-out rows.
     */
    private fun rows(main: Activity) = main.findViewById<RecyclerView>(R.id.recyclerview).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun intent(category: Int, position: Int) = Intent(app, DecodeurActivity::class.java).putExtra("category_id", category)
        .putExtra("category_name", "Littérature").putExtra("position", position).putExtra("total_quotes", 12)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun views(root: View, id: Int): List<View> = listOfNotNull(root.takeIf { it.id == id }) +
        if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), id) } else emptyList()

    /** The cells of the hidden letters, tagged with their letter. */
    private fun cells(game: Activity) = views(game.findViewById(R.id.items), R.id.letter).filter { it.tag != null }.map { it as TextView }

    private fun select(game: Activity, letter: String) = (cells(game).first { it.tag == letter }.parent as View).performClick()
    /**
     * single() fails unless every cell of the letter shows the same text.
     */
    private fun letter(game: Activity, letter: String) = cells(game).filter { it.tag == letter }.map { it.text.toString() }.distinct().single()
    private fun mark(game: Activity, letter: String) =
        shadowOf((cells(game).first { it.tag == letter }.parent as View).findViewById<ImageView>(R.id.decodeur_gfx).drawable).createdFromResId

    /** Touches a key of the virtual keyboard, or its erase key for null. */
    private fun type(game: Activity, key: Char?) {
        val keyboard = game.findViewById<View>(R.id.decodeur_virtual_keyboard)
        val view = (if (key == null) AppRun.withText(keyboard, app.getString(R.string.erase))
            else views(keyboard, R.id.crossword_keyboard_letter).first { (it as TextView).text == key.toString() }).parent as View
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        // Only an ACTION_UP is sent, at the centre of the key's parent; the keyboard must act on
        // that event alone.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    }

    /** Opens the check or help dialog and picks an item: 0 the letter, 1 the grid. */
    private fun choose(game: Activity, button: Int, item: Int) {
        game.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        AppRun.idle()
    }
}
