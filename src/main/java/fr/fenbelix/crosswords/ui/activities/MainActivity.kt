/*
 * Hosts the app's main screen: a fragment container switched by a bottom bar, one shared pop-up,
 * and a rules overlay. onCreate puts the home fragment on the back stack under MAIN_FRAGMENT, and
 * the tab listeners route to handleTabSelection, which either pops back to that entry or pushes a
 * new fragment. onBackPressed closes layers in a fixed order: pop-up, rules overlay,
 * subscribe-finish screen, then the back stack. showPopup fills the pop-up from arrays indexed by
 * its type and binds button actions per type. isStarted and the rules visibility decide whether
 * handlePairGif loads the animated pairs help or a transparent image.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.bumptech.glide.Glide
import com.roughike.bottombar.BottomBar
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.Crosswords
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.GamesFragment
import fr.fenbelix.crosswords.ui.fragments.HomePageFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.OngoingFragment
import fr.fenbelix.crosswords.ui.fragments.settings.SettingsFragment
import fr.fenbelix.crosswords.ui.fragments.subscribe.SubscribeInviteFinishFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.RateMeUtils
import fr.fenbelix.crosswords.utils.Utils
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class MainActivity : AppCompatActivity(), ImmersiveMode {


    /**
     * True only between onStart and onStop, so handlePairGif animates only while the activity is
     * visible.
     */
    private var isStarted = false
    /**
     * Set in onCreate; while it is null, handlePairGif does nothing.
     */
    private var videoPairView: ImageView? = null

    /**
     * -1 means no tab has been reported through setCurrentTabId; onBackPressed uses this to choose
     * between jumping to the home tab and the default back behaviour.
     */
    private var currentTabId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Only on a fresh start: after recreation the fragment manager restores its own back
        // stack, so adding home again would duplicate it, and the launch intent would be handled
        // twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, HomePageFragment.newInstance())
                    .addToBackStack(MAIN_FRAGMENT)
                    .commitAllowingStateLoss()

            // Sends the launch intent through the same push-stat and deep-link handling used for
            // later intents.
            onNewIntent(intent)
        }

        videoPairView = findViewById(R.id.pair_gif_view)

        // The false argument stops the listener from firing for the tab selected at start, since
        // home is already in the container.
        findViewById<BottomBar>(R.id.bottom_navigation).setOnTabSelectListener({ tabId ->
            handleTabSelection(tabId)
        }, false)
        // Reselecting routes to the same handler, so tapping Home again pops back to MAIN_FRAGMENT
        // and other tabs push a fresh fragment.
        findViewById<BottomBar>(R.id.bottom_navigation).setOnTabReselectListener { tabId ->
            handleTabSelection(tabId)
        }

        // Clears the bottom bar's restored-state flag before each tab selection
        findViewById<BottomBar>(R.id.bottom_navigation)
                .setTabSelectionInterceptor { _, _ ->
                    findViewById<BottomBar>(R.id.bottom_navigation).setRestore()
                    // Returning false does not block the selection; the interceptor only resets
                    // the flag.
                    false
                }

        // Hiding the keyboard can bring the system bars back, so the immersive flags are
        // reapplied.
        KeyboardVisibilityEvent.setEventListener(this, { isShow ->
            if (!isShow)
                enableImmersiveMode()
        })

        // At start the rate-me prompt (type 3) takes priority; otherwise the user is offered to
        // resume the latest game.
        if (!RateMeUtils.canShowOnStart(this)) {

            // Sorts the shared list in place, so every other reader sees the new order. Example:
            // saves at times 100 (status 1), 200 (status 2) and 150 (status 1) sort to 200, 150,
            // 100, and the 150 save is picked.
            val lastSave = Commons.sSaveDataDescriptor.run {
                if (size > 1) {
                    sortByDescending { it.lastPlayTime }
                }
                firstOrNull { it.status == 1 }
            }

            lastSave?.run {
                // If the family or grid is missing from Commons.sData, return@run leaves the block
                // and no pop-up is shown.
                val family = Commons.sData.firstOrNull { it.id == familyId } ?: return@run

                val crossword = family.crosswords.firstOrNull { it.id == crosswordId } ?: return@run

                showPopup(1, crossword, -1)
            }
        } else {
            showPopup(3, null, -1)
        }

        // These buttons reuse onBackPressed, so closing the rules also refreshes the pairs
        // animation.
        findViewById<View>(R.id.games_close_rules).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.crossword_hp_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.decodeur_hp_back).setOnClickListener { onBackPressed() }

        // Html.fromHtml renders the markup stored in these string resources.
        findViewById<TextView>(R.id.games_7letters_rules_text_1_3).text = Html.fromHtml(getString(R.string.games_7letters_rules_text_1_3))
        findViewById<TextView>(R.id.rules_word_fresh_1).text = Html.fromHtml(getString(R.string.word_fresh_rules_text_1))
        findViewById<TextView>(R.id.rules_word_fresh_2).text = Html.fromHtml(getString(R.string.word_fresh_rules_text_2))
        // Safe call, because this view may be absent from the inflated layout.
        findViewById<TextView>(R.id.games_sudoku_rules_text_2_2)?.text = Html.fromHtml(getString(R.string.games_sudoku_rules_text_2_2))

        Utils.handleAppConsentOnStart()
    }

    /**
     * Also called directly from onCreate with the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utils.sendOpenPushStat(intent)

        intent?.data?.let {
            Adjust.getDefaultInstance().appWillOpenUrl(it)
        }
    }


    /**
     * A configuration change can reset the system UI flags.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        enableImmersiveMode()
    }

    override fun onStart() {
        super.onStart()

        isStarted = true

        enableImmersiveMode()
        handlePairGif()

        (application as Crosswords).fetchRemoteConfig()
    }

    override fun onStop() {
        super.onStop()

        isStarted = false

        // With isStarted now false, the animation is replaced by the transparent image while the
        // screen is hidden.
        handlePairGif()
    }


    override fun onBackPressed() {
        if (findViewById<View>(R.id.crosswords_pop_up_background).visibility == View.VISIBLE) {
            findViewById<View>(R.id.crosswords_pop_up_background).visibility = View.GONE
        } else if (findViewById<View>(R.id.rules_view).visibility == View.VISIBLE) {
            findViewById<View>(R.id.rules_view).visibility = View.GONE
            handlePairGif()
        } else if (supportFragmentManager.findFragmentByTag(SubscribeInviteFinishFragment.TAG) != null) {
            // popBackStackImmediate(name, 0) pops everything above the named entry and keeps that
            // entry. It returns false if no settings entry is on the stack, and the code then
            // falls back to home.
            if (!supportFragmentManager.popBackStackImmediate(SETTINGS_FRAGMENT, 0)) {
                supportFragmentManager.popBackStackImmediate(MAIN_FRAGMENT, 0)
            }
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            // The simulated click on Home goes through the tab listeners to handleTabSelection,
            // which pops to MAIN_FRAGMENT.
            if (currentTabId != -1) {
                findViewById<BottomBar>(R.id.bottom_navigation).getTabWithId(R.id.bottom_bar_home).callOnClick()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * A restricted grid without premium opens the subscribe screen. Otherwise a grid with status 2
     * gets the restart-or-display pop-up, and any other status is logged and launched. When
     * DownloadableCrossword.get returns null or has no stat name, the stat falls back to
     * "laclos_grid".
     */
    fun crosswordPressed(crossword: CrosswordSimple, downloadableType: Int, source: String) {
        val downloadableCrossword = DownloadableCrossword.get(downloadableType)
        if (crossword.isRestricted && !Utils.isPremium()) {
            ActivityHelper.openPremiumSubscribeActivity(this, "games_list", downloadableCrossword?.statName ?: "laclos_grid")
        } else {
            if (crossword.status == 2) {
                showPopup(2, crossword, downloadableType)
            } else {
                Stats.logActionEvent(this, "LaunchGame", Bundle().apply {
                    putString("gameLabel", crossword.familyName)
                    putString("gameType", downloadableCrossword?.statName ?: "laclos_grid")
                    putString("source", source)
                })
                ActivityHelper.openCrosswordsActivity(this, crossword.familyId, crossword.id, downloadableType)
            }
        }
    }

    /**
     * Shows the overlay, hides every panel in RULES_IDS, then shows viewId. viewId does not have
     * to be in that list.
     */
    fun showRules(viewId: Int) {
        findViewById<View>(R.id.rules_view).visibility = View.VISIBLE

        // Hides every listed panel before showing the one asked for.
        for (it in RULES_IDS) {
            findViewById<View>(it).visibility = View.GONE
        }

        findViewById<View>(viewId).visibility = View.VISIBLE

        handlePairGif()

        Stats.logScreenEvent(this, "GameRulesView", Bundle().apply {
            // No case covers pairs_rules, so its screen event is logged without a gameType.
            when (viewId) {
                R.id.seven_letters_rules -> putString("gameType", "7_letter")
                R.id.sudoku_rules -> putString("gameType", "sudoku")
                R.id.word_fresh_rules -> putString("gameType", "mixwords")
                R.id.count_rules -> putString("gameType", "count_it_right")
                R.id.decodeur_rules -> putString("gameType", "decodeur")
            }
        })
    }

    /**
     * type indexes the Commons pop-up arrays and must be within their bounds. Types 0 to 3 get
     * their own actions below; any other type only gets texts and a close button.
     */
    private fun showPopup(type: Int, crossword: CrosswordSimple?, downloadableType: Int) {
        findViewById<TextView>(R.id.crosswords_pop_up_title).setText(Commons.POP_UP_TITLE_IDS[type])
        findViewById<TextView>(R.id.crosswords_pop_up_info).setText(Commons.POP_UP_INFO_IDS[type])
        findViewById<TextView>(R.id.crosswords_pop_up_positive).setText(Commons.POP_UP_BUTTON_IDS[type])
        findViewById<ImageView>(R.id.crosswords_pop_up_gfx).setImageResource(Commons.POP_UP_GFX_IDS[type])

        // Only type 0 logs a screen event when it is shown.
        if (type == 0) {
            Stats.logScreenEvent(this, "GameLimitView", Bundle().apply {
                putString("gameLabel", crossword?.familyName)
                putString("gameType", "laclos_grid")
            })
        }

        findViewById<TextView>(R.id.crosswords_pop_up_negative).setText(getString(
                when (type) {
                    0 -> R.string.crossword_pop_up_cancel
                    1 -> R.string.crossword_pop_up_cancel
                    2 -> R.string.crossword_pop_up_display
                    3 -> R.string.rate_me_no
                    else -> R.string.crossword_pop_up_cancel
                }
        ))


        findViewById<TextView>(R.id.crosswords_pop_up_positive).setOnClickListener {
            // The pop-up background is visible at this point, so this call only hides the pop-up
            // before the action runs.
            onBackPressed()
            when (type) {
                0 -> {
                    // If there is no downloadable entry or it has no stat name, the stat falls
                    // back to "laclos_grid".
                    DownloadableCrossword.get(downloadableType)?.let { dc ->
                        ActivityHelper.openPremiumSubscribeActivity(this, "games_list", dc.statName ?: "laclos_grid")
                    } ?: kotlin.run {
                        ActivityHelper.openPremiumSubscribeActivity(this, "games_list", "laclos_grid")
                    }
                }
                1 -> {
                    if (crossword != null) {
                        Stats.logActionEvent(this, "ResumeGame", Bundle().apply {
                            putString("gameLabel", crossword.familyName)
                            putString("gameType", "laclos_grid")
                        })
                        ActivityHelper.openCrosswordsActivity(this, crossword.familyId, crossword.id, downloadableType)
                    }
                }
                2 -> {
                    if (crossword != null) {
                        // A downloadableType above -1 means the grid lives in the downloadable
                        // data; otherwise it is looked up in Commons.sData.
                        if (downloadableType > -1) {
                            DownloadableCrossword.get(downloadableType)?.data?.let {
                                it.crosswords.find { grid -> grid.id == crossword.id }?.status = 0
                            }
                        } else {
                            Commons.sData.find { family -> family.id == crossword.familyId }?.let { family ->
                                family.crosswords.find { grid -> grid.id == crossword.id }?.status = 0
                            }
                        }
                        // Restarting also drops the in-memory save descriptor and the stored
                        // preference keyed "familyId_crosswordId", for example family 4 and grid
                        // 12 give "4_12". commit() writes synchronously, before the crossword
                        // screen is opened.
                        val save = Commons.sSaveDataDescriptor.firstOrNull { descriptor -> descriptor.familyId == crossword.familyId && descriptor.crosswordId == crossword.id }
                        Commons.sSaveDataDescriptor.remove(save)
                        getSharedPreferences("fr.fenbelix.crosswords.prefs_started_save", Context.MODE_PRIVATE).edit().remove("${crossword.familyId}_${crossword.id}").commit()

                        Stats.logActionEvent(this, "ClearGame", Bundle().apply {
                            putString("gameLabel", crossword.familyName)
                            putString("gameType", "laclos_grid")
                        })
                        ActivityHelper.openCrosswordsActivity(this, crossword.familyId, crossword.id, downloadableType)
                    }
                }
                3 -> {
                    RateMeUtils.openGooglePlay(this)
                }
            }
        }

        findViewById<View>(R.id.crosswords_pop_up_negative).setOnClickListener {
            onBackPressed()
            // For type 2 the negative button ("display") opens the grid with its progress kept;
            // for the other types it only closes the pop-up.
            if (type == 2) {
                if (crossword != null) {
                    ActivityHelper.openCrosswordsActivity(this, crossword.familyId, crossword.id, downloadableType)
                }
            }
        }

        findViewById<View>(R.id.crosswords_pop_up_background).visibility = View.VISIBLE
    }

    override fun enableImmersiveMode() {
        // The sticky immersive flags exist from API 19, so older devices are left unchanged.
        if (Utils.hasKitKat()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

    }

    /**
     * Lets other screens record which tab they belong to; onBackPressed reads the value.
     */
    fun setCurrentTabId(tabId: Int) {
        currentTabId = tabId
    }

    private fun handleTabSelection(tabId: Int) {
        // While the bar is coming from a restored state, the fragment manager already restores the
        // fragments. The flag is cleared instead of navigating, which avoids stacking a duplicate
        // fragment.
        if (!findViewById<BottomBar>(R.id.bottom_navigation).isRestore()) {
            var fragment: Fragment? = null
            var tag: String? = null
            when (tabId) {
                R.id.bottom_bar_home -> {
                    fragment = null
                    supportFragmentManager.popBackStackImmediate(MAIN_FRAGMENT, 0)
                }
                R.id.bottom_bar_games -> fragment = GamesFragment.newInstance()
                R.id.bottom_bar_plays -> fragment = OngoingFragment.newInstance()
                R.id.bottom_bar_settings -> {
                    fragment = SettingsFragment.newInstance()
                    // Only settings is tagged, so onBackPressed can pop back to it from the
                    // subscribe-finish screen.
                    tag = SETTINGS_FRAGMENT
                }
            }
            // A null fragment, from Home or an unknown tab id, adds no transaction.
            fragment?.let {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, it)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss()
            }
        } else {
            findViewById<BottomBar>(R.id.bottom_navigation).setRestore()
        }
    }

    private fun handlePairGif() {
        videoPairView?.let {
            // The animated help loads only when the activity is started, the pairs panel is
            // visible and the overlay is visible; in every other case the transparent image
            // replaces it.
            if (isStarted && findViewById<View>(R.id.pairs_rules).visibility == View.VISIBLE && findViewById<View>(R.id.rules_view).visibility == View.VISIBLE) {
                Glide.with(this).load(R.drawable.pairs_help).into(it)
            } else {
                Glide.with(this).load(R.drawable.transparent_image).into(it)
            }
        }
    }

    fun changeTab(tabId: Int) {
        // Lets fragments switch tabs; navigation then follows the bar's own listeners.
        findViewById<BottomBar>(R.id.bottom_navigation).selectTabWithId(tabId)
    }

    /**
     * Reads the bar's private isComingFromRestoredState field through reflection, so the field
     * name must match the library's.
     */
    private fun BottomBar.isRestore(): Boolean {
        return javaClass.getDeclaredField("isComingFromRestoredState").let {
            it.isAccessible = true
            it.getBoolean(this)
        }
    }

    /**
     * Only ever writes false, marking the restored state as handled.
     */
    private fun BottomBar.setRestore() {
        javaClass.getDeclaredField("isComingFromRestoredState").let {
            it.isAccessible = true
            it.setBoolean(this, false)
        }
    }

    companion object {
        /**
         * The panels inside the rules overlay that showRules hides before showing one.
         */
        val RULES_IDS = intArrayOf(
                R.id.seven_letters_rules,
                R.id.word_fresh_rules,
                R.id.sudoku_rules,
                R.id.count_rules,
                R.id.pairs_rules,
                R.id.decodeur_rules
        )

        /**
         * Back-stack entry names used by popBackStackImmediate in onBackPressed and
         * handleTabSelection.
         */
        const val MAIN_FRAGMENT = "MainFragment"
        const val SETTINGS_FRAGMENT = "SettingsFragment"
    }
}
