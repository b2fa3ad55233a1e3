package fr.fenbelix.crosswords

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.model.crossword.Family
import fr.fenbelix.crosswords.data.model.crossword.helper.SaveDescriptor
import fr.fenbelix.crosswords.ui.activities.CountItRightActivity
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.PairsActivity
import fr.fenbelix.crosswords.ui.activities.PremiumSubscribeActivity
import fr.fenbelix.crosswords.ui.activities.SevenLettersActivity
import fr.fenbelix.crosswords.ui.activities.SudokuActivity
import fr.fenbelix.crosswords.ui.activities.WordFreshActivity
import fr.fenbelix.crosswords.ui.fragments.GamesFragment
import fr.fenbelix.crosswords.ui.fragments.HomePageFragment
import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightMenuFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.FamilyListFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.LaclosFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.OngoingFragment
import fr.fenbelix.crosswords.ui.fragments.decodeur.DecodeurMenuFragment
import fr.fenbelix.crosswords.ui.fragments.pairs.PairsMenuFragment
import fr.fenbelix.crosswords.ui.fragments.settings.SettingsFragment
import fr.fenbelix.crosswords.ui.fragments.seven.SevenLettersMenuFragment
import fr.fenbelix.crosswords.ui.fragments.wordfresh.WordFreshMenuFragment
import fr.fenbelix.crosswords.utils.RateMeUtils
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.ui.fragments.menu.SudokuDifficultyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/** Taps the view, then lets the app run what the tap posted. */
internal fun View.tap() { performClick(); AppRun.idle() }
/**
 * Fails with a null pointer if the id is not in the activity's views.
 */
internal fun Activity.tap(id: Int) = findViewById<View>(id).tap()
internal fun MainActivity.tab(id: Int) = findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(id).tap()
internal fun MainActivity.back() { onBackPressed(); AppRun.idle() }
internal val MainActivity.top get() = supportFragmentManager.findFragmentById(R.id.container)
/**
 * Each call takes one intent off the queue, so two checks need two starts.
 */
internal fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
/**
 * Fails if nothing started. It returns the intent so a test can follow it.
 */
internal fun assertStarts(target: KClass<*>, vararg extras: Pair<String, Any>) = started()!!.also { intent ->
    assertEquals(target.java.name, intent.component?.className)
    // Extras compare by equals, so the type matters: "difficulty_id" must be the string "1", while
    // "number" is the integer 1.
    for ((key, value) in extras) assertEquals(key, value, intent.extras?.get(key))
}
internal fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
internal fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).isShown

/** A user without premium, allowed one game a day (seven letters and word mix share the allowance). */
internal fun freeUserWithOneGameADay() {
    Commons.isPremiumFromSubscription = false
    Commons.user = null
    Commons.configuration.makeGamesFreeForAll = false
    Commons.configuration.sevenLettersDailyLimit = 1
}
internal fun assertOnTop(main: MainActivity, type: KClass<*>) = assertTrue("${main.top}", type.isInstance(main.top))

/** Waits for the start-up worker that copies the games' databases (WorkManager starts a worker on the main thread). */
internal fun awaitDatabases(): Boolean {
    val app = RuntimeEnvironment.getApplication()
    // 600 rounds of 100 ms give up after about a minute. This returns false rather than throwing,
    // so callers decide whether to assert it.
    for (i in 0 until 600) {
        if (SevenDatabaseHelper.isInitialized(app) && FreshDatabaseHelper.isInitialized(app) && CountDatabaseHelper.isInitialized(app)) return true
        // Idles the main looper so the worker gets started there. The sleep leaves the copy time
        // off that thread.
        AppRun.idle()
        Thread.sleep(100)
    }
    return false
}

/** The main screen, from the app's start: tabs, pop-up, home page, games list, rules. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs both before and after each test, so families and saves in Commons statics never carry
     * into the next one.
     */
    @Before @After fun fresh() {
        Commons.sData.clear()
        Commons.sSaveDataDescriptor.clear()
        DownloadableCrossword.values().forEach { it.data = null }
    }

    /**
     * family(3, grid) adds family 3, named "F3" and 9 by 9. Each grid gets the family id, because
     * the JSON grids don't carry it.
     */
    private fun family(id: Int, vararg grids: String) = Commons.sGson.fromJson(
        """{"i":$id,"n":"F$id","w":9,"h":9,"c":[${grids.joinToString(",")}]}""", Family::class.java
    ).also { f -> f.crosswords.forEach { it.familyId = id }; Commons.sData.add(f) }

    private fun MainActivity.button(tile: Int, button: Int = R.id.new_hp_button) =
        findViewById<View>(tile).findViewById<View>(button).findViewById<TextView>(R.id.new_hp_button_text).text.toString()

    @Test fun tabsAndBackReturnHome() {
        val main = AppRun.start() as MainActivity
        assertOnTop(main, HomePageFragment::class)
        for ((tab, type) in listOf(R.id.bottom_bar_games to GamesFragment::class, R.id.bottom_bar_plays to OngoingFragment::class, R.id.bottom_bar_settings to SettingsFragment::class)) {
            main.tab(tab)
            assertOnTop(main, type)
            main.back()
            assertOnTop(main, HomePageFragment::class)
            assertTrue(main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_home).isSelected)
        }
        // Back from a menu opened over a tab steps down to Home, and the bar follows.
        for ((tab, row) in listOf(R.id.bottom_bar_games to R.id.crosswords_games_sudoku, R.id.bottom_bar_settings to R.id.crosswords_settings_night_mode)) {
            main.tab(tab)
            main.tap(row)
            // Steps back until one entry is left, the menu's tab, so the next back must reach
            // Home.
            while (main.supportFragmentManager.backStackEntryCount > 1) main.back()
            assertOnTop(main, HomePageFragment::class)
            assertTrue(main.findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_home).isSelected)
        }
        main.tab(R.id.bottom_bar_games)
        main.tab(R.id.bottom_bar_settings)
        main.back()
        // Back from Settings lands on Games, leaving one entry. Immersive mode must still be set
        // afterwards.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        main.back()
        assertTrue(main.isFinishing)
    }

    @Test fun startUpPopUpRatesOrResumes() {
        // Three games of seven letters in a row ask for a rating at the next start.
        repeat(3) { RateMeUtils.sevenLettersFinished(app) }
        var main = AppRun.start() as MainActivity
        val popUp = main.findViewById<View>(R.id.crosswords_pop_up_background)
        assertEquals(View.VISIBLE, popUp.visibility)
        assertEquals(app.getString(R.string.rate_me_rate_title), main.findViewById<TextView>(R.id.crosswords_pop_up_title).text)
        main.tap(R.id.crosswords_pop_up_positive)
        assertEquals(View.GONE, popUp.visibility)
        assertEquals("market://details?id=fr.fenbelix.crosswords", started()!!.dataString)

        family(3, """{"i":1,"n":1,"r":false,"e":0}""", """{"i":2,"n":2,"r":false,"e":0}""")
        // Two saves of family 3. The test expects grid 2, whose last field is the larger 20, to be
        // the one offered.
        Commons.sSaveDataDescriptor.add(SaveDescriptor(3, 1, 1, 0, 10))
        Commons.sSaveDataDescriptor.add(SaveDescriptor(3, 2, 1, 0, 20))
        // A second main screen, built from its own intent, picks up the saves added above.
        main = AppRun.follow(Intent(app, MainActivity::class.java)) as MainActivity
        assertEquals(app.getString(R.string.crossword_pop_up_continue_title), main.findViewById<TextView>(R.id.crosswords_pop_up_title).text)
        main.tap(R.id.crosswords_pop_up_positive)
        assertStarts(CrosswordActivity::class, "family_id" to 3, "crossword_id" to 2)
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_pop_up_background).visibility)
    }

    @Test fun aSaveOfAGridNoLongerListedShowsNoPopUp() {
        family(3, """{"i":1,"n":1,"r":false,"e":0}""")
        // Grid 9 is not in family 3, so the save matches no listed grid.
        Commons.sSaveDataDescriptor.add(SaveDescriptor(3, 9, 1))
        val main = AppRun.start()
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_pop_up_background).visibility)
    }

    @Test fun homePageTilesOpenTheirGamesOrThePaywall() {
        family(1, """{"i":1,"n":1,"r":false,"e":0}""")
        family(2, """{"i":5,"n":5,"r":true,"e":0}""")
        val main = AppRun.start() as MainActivity
        awaitDatabases()
        // Leaving Home and coming back rebuilds its tiles from the current state.
        fun refresh() { main.tab(R.id.bottom_bar_games); main.tab(R.id.bottom_bar_home) }
        refresh()
        val play = app.getString(R.string.new_hp_play)
        val subscribe = app.getString(R.string.new_hp_subscribe)

        assertEquals(play, main.button(R.id.new_hp_7_letters_main_clickable, R.id.new_hp_main_button))
        main.tap(R.id.new_hp_7_letters_main_clickable)
        assertStarts(SevenLettersActivity::class, "game_type" to 2)
        main.tap(R.id.new_hp_cir_main_clickable)
        assertStarts(CountItRightActivity::class, "game_type" to 2)
        main.tap(R.id.new_hp_7_letters_normal_clickable)
        assertStarts(SevenLettersActivity::class, "game_type" to 1)
        main.tap(R.id.new_hp_7_letters_plus_clickable)
        assertStarts(SevenLettersActivity::class, "game_type" to 3)
        // The three word-mix tiles open the same activity, with game types 0, 1 and 2 in that
        // order.
        for ((tile, type) in listOf(R.id.new_hp_mots_meles_normal_clickable to 0, R.id.new_hp_mots_meles_timer_clickable to 1, R.id.new_hp_mots_meles_expert_clickable to 2)) {
            main.tap(tile)
            assertStarts(WordFreshActivity::class, "game_type" to type)
        }
        main.tap(R.id.new_pairs_clickable)
        assertStarts(PairsActivity::class)
        main.tap(R.id.new_hp_sudoku_easy_clickable)
        assertStarts(SudokuActivity::class, "difficulty_id" to "1", "number" to 1)
        assertEquals(play, main.button(R.id.new_hp_laclos_1))
        main.findViewById<View>(R.id.new_hp_laclos_1).findViewById<View>(R.id.new_hp_clickable).tap()
        assertStarts(CrosswordActivity::class, "family_id" to 1, "crossword_id" to 1)
        assertEquals(subscribe, main.button(R.id.new_hp_laclos_2))
        main.findViewById<View>(R.id.new_hp_laclos_2).findViewById<View>(R.id.new_hp_clickable).tap()
        // The locked grid and the banner both open the paywall, told apart by their extras.
        assertStarts(PremiumSubscribeActivity::class, "game_type" to "laclos_grid")
        main.tap(R.id.new_hp_subscribe)
        assertStarts(PremiumSubscribeActivity::class, "location" to "hp_banner")
        main.tap(R.id.new_hp_fenbelix_clickable)
        assertEquals("market://details?id=fr.fentefen.lefigarov3", started()!!.dataString)
        main.tap(R.id.new_hp_kiosk_clickable)
        assertEquals("market://details?id=com.milibris.standalone.app.lefigaro", started()!!.dataString)
        for ((link, type) in listOf(R.id.new_hp_laclos_more_clickable to LaclosFragment::class, R.id.new_hp_mots_fleches_more_clickable to FamilyListFragment::class,
                R.id.new_hp_mots_croises_more_clickable to FamilyListFragment::class, R.id.new_hp_decodeur_clickable to DecodeurMenuFragment::class)) {
            main.tap(link)
            assertOnTop(main, type)
            main.back()
        }

        // Today's challenges played, the day's free games used, a started pairs game, the free sudokus done.
        Utils.playedDailyChallenge(app, 0)
        Utils.increaseGamesPlayed(app, 1)
        Utils.increaseGamesPlayed(app, 4)
        app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", 0).edit().putString("fr.fenbelix.crosswords.prefs_save.pairs_saved", "{}").commit()
        Commons.sSudoku[0].grids.take(2).forEach { it.state = 2 }
        refresh()
        assertEquals(app.getString(R.string.new_hp_ended), main.button(R.id.new_hp_7_letters_main_clickable, R.id.new_hp_main_button))
        // The ended tile must show a countdown written as hh:mm:ss.
        assertTrue(main.findViewById<View>(R.id.new_hp_7_letters_main_clickable).findViewById<TextView>(R.id.new_hp_main_info).text.matches(Regex(".*[0-2]\\d:[0-5]\\d:[0-5]\\d.*")))
        main.tap(R.id.new_hp_7_letters_main_clickable)
        // Tapping the ended daily game starts nothing.
        assertNull(started())
        assertEquals(subscribe, main.button(R.id.new_hp_7_letters_normal_clickable, R.id.new_hp_7_letters_normal_button))
        main.tap(R.id.new_hp_7_letters_normal_clickable)
        assertStarts(PremiumSubscribeActivity::class, "game_type" to "7_letters")
        main.tap(R.id.new_hp_mots_meles_timer_clickable)
        assertStarts(PremiumSubscribeActivity::class, "game_type" to "mixwords")
        assertEquals(app.getString(R.string.new_hp_resume), main.button(R.id.new_pairs_clickable, R.id.new_pairs_button))
        assertEquals(subscribe, main.button(R.id.new_hp_sudoku_easy_clickable))
        main.tap(R.id.new_hp_sudoku_easy_clickable)
        assertStarts(PremiumSubscribeActivity::class, "game_type" to "sudoku")
    }

    @Test fun gamesRowsOpenTheirMenus() {
        val main = AppRun.start() as MainActivity
        awaitDatabases()
        main.tab(R.id.bottom_bar_games)
        for ((row, type) in listOf(R.id.crosswords_games_laclos to LaclosFragment::class, R.id.crosswords_games_fenbelix to FamilyListFragment::class,
                R.id.crosswords_games_seven_letters to SevenLettersMenuFragment::class, R.id.crosswords_games_word_fresh to WordFreshMenuFragment::class,
                R.id.crosswords_games_sudoku to SudokuDifficultyFragment::class, R.id.crosswords_games_cir to CountItRightMenuFragment::class,
                R.id.crosswords_games_decodeur to DecodeurMenuFragment::class, R.id.crosswords_games_pairs to PairsMenuFragment::class)) {
            main.tap(row)
            assertOnTop(main, type)
            main.back()
            // The décodeur menu, a plain fragment, records no tab of its own: back from it goes through Home.
            if (type == DecodeurMenuFragment::class) assertOnTop(main, HomePageFragment::class).also { main.tab(R.id.bottom_bar_games) }
            assertOnTop(main, GamesFragment::class)
        }
        // No mots fléchés grid is open to a non-subscriber: the row is greyed and leads to the paywall.
        assertTrue(!main.findViewById<View>(R.id.crosswords_fleches_games_fenbelix_text).isEnabled)
        main.tap(R.id.crosswords_fleches_games_fenbelix)
        assertStarts(PremiumSubscribeActivity::class, "location" to "games_list", "game_type" to "crossarrows")
        assertOnTop(main, GamesFragment::class)
    }

    @Test fun rulesOverlayShowsTheAskedPanelUntilBackOrClose() {
        val main = AppRun.start() as MainActivity
        val rules = main.findViewById<View>(R.id.rules_view)
        // The overlay's panels that are showing. Exactly the one asked for is expected each time.
        fun shown() = listOf(R.id.seven_letters_rules, R.id.word_fresh_rules, R.id.sudoku_rules, R.id.count_rules, R.id.pairs_rules, R.id.decodeur_rules)
            .filter { main.findViewById<View>(it).visibility == View.VISIBLE }
        main.tab(R.id.bottom_bar_games)
        main.tap(R.id.crosswords_games_pairs)
        main.tap(R.id.games_pairs_rules)
        assertEquals(View.VISIBLE, rules.visibility)
        assertEquals(listOf(R.id.pairs_rules), shown())
        // Back first closes the overlay and leaves the menu under it in place.
        main.back()
        assertEquals(View.GONE, rules.visibility)
        assertOnTop(main, PairsMenuFragment::class)
        main.back()
        main.tap(R.id.crosswords_games_decodeur)
        // R.id.decodeur_rules also names the overlay's panel, so the button is looked up inside
        // the menu fragment's own view.
        main.top!!.requireView().findViewById<View>(R.id.decodeur_rules).tap()
        assertEquals(listOf(R.id.decodeur_rules), shown())
        main.tap(R.id.games_close_rules)
        assertEquals(View.GONE, rules.visibility)
        assertOnTop(main, DecodeurMenuFragment::class)
    }
}
