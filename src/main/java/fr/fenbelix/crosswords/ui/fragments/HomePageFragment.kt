/*
 * Builds the home screen of the games app: one scrolling page with sections for daily crosswords,
 * downloadable crossword families, word games, sudoku, pairs and the decoder, plus links to two
 * other apps and a subscribe banner. onCreateView only inflates the layout and wires static click
 * targets to onClick. onStart then redraws each section from shared state in Commons, Utils and
 * the crossword enums, tracks the display, registers a local download receiver and starts a
 * one-second ticker. The receiver and ticker redraw the daily parts while the fragment is visible,
 * and onStop tears both down. Each section maps its item's state to an HPButtonState, and that
 * same state later decides what a click opens.
 */
package fr.fenbelix.crosswords.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.model.HPButtonState.ENDED
import fr.fenbelix.crosswords.data.model.HPButtonState.PLAY
import fr.fenbelix.crosswords.data.model.HPButtonState.RESUME
import fr.fenbelix.crosswords.data.model.HPButtonState.SUBSCRIBE
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.fragments.crosswords.FamilyListFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.LaclosFragment
import fr.fenbelix.crosswords.ui.fragments.decodeur.DecodeurMenuFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Acts as its own click listener for the fixed targets wired in onCreateView, while per-item
 * targets get lambdas that capture the state computed during the last redraw.
 */
class HomePageFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * Index 0 is the "plus" variant and index 1 the "normal" one, matching the order of
         * canPlay in handle7Letters (difficulty 3, then 1) and BUTTON_7_LETTERS.
         */
        val GFX_7_LETTERS =
            arrayOf(R.id.new_hp_7_letters_plus_gfx, R.id.new_hp_7_letters_normal_gfx)
        val BUTTON_7_LETTERS =
            arrayOf(R.id.new_hp_7_letters_plus_button, R.id.new_hp_7_letters_normal_button)

        /**
         * MELES_GFXS, MELES_TITLES and MELES_BUTTONS are parallel arrays read with one shared
         * index in handleMotsMeles, so they must keep the same length and order.
         */
        val MELES_GFXS = arrayOf(
            R.id.new_hp_mots_meles_normal_gfx,
            R.id.new_hp_mots_meles_timer_gfx,
            R.id.new_hp_mots_meles_expert_gfx
        )
        val MELES_TITLES = arrayOf(
            R.id.new_hp_mots_meles_normal_text,
            R.id.new_hp_mots_meles_timer_text,
            R.id.new_hp_mots_meles_expert_text
        )
        val MELES_BUTTONS = arrayOf(
            R.id.new_hp_mots_meles_normal_button,
            R.id.new_hp_mots_meles_timer_button,
            R.id.new_hp_mots_meles_expert_button
        )

        /**
         * The array index doubles as the daily challenge id passed to Utils.canPlayDailyChallenge:
         * 0 for the seven letters view and 1 for the other, the same ids onClick uses for these
         * two views.
         */
        val TIMER_MAIN_VIEW_IDS = arrayOf(
            R.id.new_hp_7_letters_main_clickable,
            R.id.new_hp_cir_main_clickable
        )

        fun newInstance(): HomePageFragment {
            return HomePageFragment()
        }

        /**
         * Caps how many families from Commons.sData get a slot in handleLaclos; families past the
         * third are not shown.
         */
        val LACLOS_IDS = arrayOf(
            R.id.new_hp_laclos_1,
            R.id.new_hp_laclos_2,
            R.id.new_hp_laclos_3
        )

        /**
         * Must have exactly as many entries as Commons.sSudoku, or handleSudoku leaves the whole
         * sudoku section untouched.
         */
        val SUDOKU_IDS = arrayOf(
                R.id.new_hp_sudoku_easy_clickable,
                R.id.new_hp_sudoku_medium_clickable,
                R.id.new_hp_sudoku_hard_clickable,
                R.id.new_hp_sudoku_expert_clickable
        )
    }

    /**
     * Only inflates and attaches listeners; no content is filled in here, because every section is
     * redrawn in onStart against the current premium and progress state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_home_page, container, false)

        result.findViewById<View>(R.id.new_hp_subscribe).setOnClickListener(this)

        result.findViewById<View>(R.id.new_hp_fenbelix_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_kiosk_clickable).setOnClickListener(this)

        result.findViewById<View>(R.id.new_hp_7_letters_main_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_cir_main_clickable).setOnClickListener(this)

        result.findViewById<View>(R.id.new_hp_7_letters_plus_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_7_letters_normal_clickable).setOnClickListener(this)

        result.findViewById<View>(R.id.new_hp_mots_meles_normal_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_mots_meles_timer_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_mots_meles_expert_clickable).setOnClickListener(this)

        // Binds the "more" links, which are the onClick branches that return a fragment to push
        // instead of launching an activity.
        result.findViewById<View>(R.id.new_hp_laclos_more_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_laclos_more_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_mots_fleches_more_clickable).setOnClickListener(this)
        result.findViewById<View>(R.id.new_hp_mots_croises_more_clickable).setOnClickListener(this)

        result.findViewById<View>(R.id.new_hp_decodeur_clickable).setOnClickListener(this)

        return result
    }

    /**
     * The refresh runs on each start, not just once, so returning from a game or a purchase shows
     * updated buttons. handlePremium comes first, and handleDaily also draws the timer views once,
     * so they are filled before the first tick one second later.
     */
    override fun onStart() {
        super.onStart()
        handlePremium()
        handleFreeInfo()

        handleDownloadableCrosswords()
        handleDaily()
        handle7Letters()
        handleMotsMeles()
        handleLaclos()
        handlePairs()
        handleSudoku()
        handleDecodeur()

        // Sends a fixed Adjust event on each start, so it counts displays of the screen rather
        // than creations of the fragment.
        Adjust.trackEvent(AdjustEvent("po1y7z"))

        sendStat()

        // Registration is skipped when there is no context; onStop unregisters with the same
        // receiver instance, keeping the pair balanced per start/stop cycle.
        context?.let {
            val filter = IntentFilter()
            filter.addAction("fenbelix.action.SOMETHING_DOWNLOADED")
            LocalBroadcastManager.getInstance(it).registerReceiver(feedbackReceiver, filter)
        }

        // Starts the ticker; onStop removes the callback, so no redraw runs while the fragment is
        // stopped.
        timerHandler.postDelayed(timerRunnable, 1000L)
    }

    private val timerHandler = Handler()
    /**
     * Reposts itself after each run, giving a redraw of the daily challenge views about once per
     * second until removeCallbacks is called.
     */
    private val timerRunnable =
            object : Runnable {
                override fun run() {
                    handleDailyTimer()

                    timerHandler.postDelayed(this, 1000L)
                }
            }

    /**
     * The free-info banner shows only when the configuration makes games free and the user is not
     * premium through the usual route; in every other case it is hidden.
     */
    private fun handleFreeInfo() {
        val free = Commons.configuration.makeGamesFreeForAll
        val freeInfo = view?.findViewById<View>(R.id.crosswords_free_info)
        if (free && !Utils.isPremiumNormally()) {
            freeInfo?.visibility = View.VISIBLE
        } else {
            freeInfo?.visibility = View.GONE
        }
    }

    /**
     * Undoes what onStart set up; without removing the callback, the runnable would keep touching
     * a view that may be gone.
     */
    override fun onStop() {
        super.onStop()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(feedbackReceiver) }

        timerHandler.removeCallbacks(timerRunnable)
    }

    /**
     * Any broadcast on the registered action redraws the daily section, so a crossword that
     * finishes downloading while the page is open appears without leaving the screen.
     */
    private val feedbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleDaily()
        }
    }

    /**
     * Each branch either starts an activity itself and yields null, or yields a fragment that the
     * code after the when pushes onto the container. Clicks on ids not listed here do nothing.
     */
    override fun onClick(v: View?) {
        val fragment: Fragment? = when (v?.id) {
            R.id.new_hp_subscribe -> {
                ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "hp_banner", "Other")
                null
            }
            R.id.new_hp_fenbelix_clickable -> {
                Utils.openOrInstallApp(lifecycleActivity, "fr.fentefen.lefigarov3")
                null
            }
            R.id.new_hp_kiosk_clickable -> {
                Utils.openOrInstallApp(lifecycleActivity, "com.milibris.standalone.app.lefigaro")
                null
            }
            R.id.new_hp_7_letters_main_clickable -> {
                // Both the daily allowance and the local database must be ready; if either check
                // fails, the click is ignored with no feedback, and the timer view shows the
                // disabled state meanwhile.
                if (Utils.canPlayDailyChallenge(lifecycleActivity, 0) &&
                        SevenDatabaseHelper.isInitialized(lifecycleActivity)) {
                    ActivityHelper.openSevenLetters(lifecycleActivity, 2, "FenbelixJeux")
                }
                null
            }
            R.id.new_hp_cir_main_clickable -> {
                if (Utils.canPlayDailyChallenge(lifecycleActivity, 1) &&
                        CountDatabaseHelper.isInitialized(lifecycleActivity)) {
                    ActivityHelper.openCountItRightActivity(lifecycleActivity, 2, "FenbelixJeux")
                }
                null
            }
            R.id.new_hp_7_letters_normal_clickable, R.id.new_hp_7_letters_plus_clickable -> {
                // Normal maps to difficulty 1 and plus to 3, the same ids handle7Letters checks,
                // so the shown button and the click outcome agree.
                val difficulty = if (v.id == R.id.new_hp_7_letters_normal_clickable) 1 else 3
                if (Utils.canPlayToday(lifecycleActivity!!, difficulty)) {
                    ActivityHelper.openSevenLetters(lifecycleActivity, difficulty, "FenbelixJeux")
                } else {
                    ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list", "7_letters")
                }
                null
            }
            R.id.new_hp_mots_meles_normal_clickable,
            R.id.new_hp_mots_meles_timer_clickable,
            R.id.new_hp_mots_meles_expert_clickable -> {
                // All three word search modes share permission id 4; the mode itself (0 normal, 1
                // timer, 2 expert) is only chosen after access is granted.
                if (Utils.canPlayToday(lifecycleActivity!!, 4)) {
                    val difficulty = when (v.id) {
                        R.id.new_hp_mots_meles_normal_clickable -> 0
                        R.id.new_hp_mots_meles_timer_clickable -> 1
                        else -> 2
                    }

                    ActivityHelper.openWordFresh(lifecycleActivity, difficulty, "FenbelixJeux")
                } else {
                    ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list", "mixwords")
                }
                null
            }
            // The three "more" branches log the same event name with the game type as a parameter
            // before opening the list screen.
            R.id.new_hp_laclos_more_clickable -> {
                val params = Bundle()
                params.putString("gameLabel", "All")
                params.putString("gameType", "laclos_grid")
                Stats.logActionEvent(context, "ClickMoreGameButton", params)

                LaclosFragment.newInstance()
            }
            R.id.new_hp_mots_fleches_more_clickable -> {
                val params = Bundle()
                params.putString("gameLabel", "All")
                params.putString("gameType", DownloadableCrossword.FLECHES.statName)
                Stats.logActionEvent(context, "ClickMoreGameButton", params)

                FamilyListFragment.newInstance(DownloadableCrossword.FLECHES.familyId)
            }
            R.id.new_hp_mots_croises_more_clickable -> {
                val params = Bundle()
                params.putString("gameLabel", "All")
                params.putString("gameType", DownloadableCrossword.NORMAL.statName)
                Stats.logActionEvent(context, "ClickMoreGameButton", params)
                FamilyListFragment.newInstance(DownloadableCrossword.NORMAL.familyId)
            }
            R.id.new_hp_decodeur_clickable -> {
                DecodeurMenuFragment.newInstance()
            }
            else -> {
                null
            }
        }

        // Uses add rather than replace, so the home view stays underneath, and adds the
        // transaction to the back stack so that Back returns here.
        fragment?.let {
            lifecycleActivity?.supportFragmentManager?.beginTransaction()
                    ?.add(R.id.container, fragment, null)
                    ?.addToBackStack(null)
                    ?.commit()
        }
    }

    private fun sendStat() {
        Stats.logScreenEvent(context, "FenbelixJeuxHP", null)
    }

    override fun getTabId(): Int {
        return R.id.bottom_bar_home
    }

    /**
     * The pairs button picks RESUME when a saved game string exists in preferences, else PLAY if
     * the timer allows a game, else SUBSCRIBE; an existing save wins even when the timer would
     * block a new game.
     */
    private fun handlePairs() {
        val pairsStarted = !TextUtils.isEmpty(lifecycleActivity
                ?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                ?.getString("fr.fenbelix.crosswords.prefs_save.pairs_saved", null))

        val timerAllowed = Utils.canPlayPairs(lifecycleActivity)
        val state = if (pairsStarted)
            RESUME
        else if (timerAllowed)
            PLAY
        else
            SUBSCRIBE

        Utils.setButton(view?.findViewById<ViewGroup>(R.id.new_pairs_button), state, true)
        // The artwork is greyed out only in the SUBSCRIBE case.
        view?.findViewById<View>(R.id.new_pairs_gfx)?.isEnabled = state != SUBSCRIBE

        // The lambda captures the state from this redraw; because onStart recomputes it, the click
        // matches what the button shows.
        view?.findViewById<View>(R.id.new_pairs_clickable)?.setOnClickListener {
            when (state) {
                RESUME, PLAY ->
                    ActivityHelper.openPairs(lifecycleActivity!!, "FenbelixJeux")
                SUBSCRIBE ->
                    ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity!!, "games_list", "paires_ou_perds")
                else -> {}
            }
        }
    }

    private fun handleSudoku() {
        // Guards the indexed lookup into SUDOKU_IDS below; a size mismatch skips the section
        // instead of throwing or mislabelling rows.
        if (Commons.sSudoku.size != SUDOKU_IDS.size) {
            return
        }

        for ((index, difficulty) in Commons.sSudoku.withIndex()) {
            val title = view?.findViewById<View>(SUDOKU_IDS[index])?.findViewById<TextView>(R.id.new_hp_text)
            title?.text = difficulty.name

            // Each difficulty row shows only its firstItemToPlay, and its state drives the button,
            // the text enablement and the click.
            val item = difficulty.firstItemToPlay
            Utils.setButton(view?.findViewById<View>(SUDOKU_IDS[index])?.findViewById<ViewGroup>(R.id.new_hp_button), item.state, false)
            view?.findViewById<View>(SUDOKU_IDS[index])?.findViewById<View>(R.id.new_hp_text)?.isEnabled = item.state.isEnabled
            view?.findViewById<View>(SUDOKU_IDS[index])?.findViewById<ImageView>(R.id.new_hp_gfx)?.setImageResource(item.gridGfx)

            // An ENDED item, or any other state not listed, gets a listener that does nothing.
            view?.findViewById<View>(SUDOKU_IDS[index])?.setOnClickListener {
                when (item.state) {
                    RESUME, PLAY ->
                        ActivityHelper.openSudoku(lifecycleActivity!!, item.difficultyId, item.number, "HPJeux")
                    SUBSCRIBE ->
                        ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity!!, "games_list", "sudoku")
                    else -> {}
                }
            }
        }
    }

    /**
     * The decoder is always shown as PLAY; its click is handled by onClick.
     */
    private fun handleDecodeur() {
        Utils.setButton(view?.findViewById<ViewGroup>(R.id.new_hp_decodeur_button), PLAY, true)
    }

    /**
     * Asks each family for up to two home page items; a family with none has its whole block
     * hidden, otherwise each of the two slots is shown or hidden by how many items came back.
     */
    private fun handleDownloadableCrosswords() {
        val crosswordMoreViews = arrayOf(R.id.new_hp_crossword_1, R.id.new_hp_crossword_2)

        for (family in DownloadableCrossword.values()) {
            val crosswords = family.getCrosswordsForHp(2)
            if (crosswords.isNotEmpty()) {
                view?.findViewById<View>(family.hpLayoutViewId)?.visibility = View.VISIBLE

                // Example: if a family returns one crossword, slot 0 is filled and shown while
                // slot 1 is hidden.
                for (i in 0..1) {
                    val layout = view?.findViewById<View>(family.hpLayoutViewId)?.findViewById<View>(crosswordMoreViews[i])
                    if (crosswords.size > i) {
                        layout?.visibility = View.VISIBLE

                        handleSingleCrosswordItem(crosswords[i], view?.findViewById<View>(family.hpLayoutViewId)?.findViewById(crosswordMoreViews[i]))
                    } else {
                        layout?.visibility = View.GONE
                    }
                }
            } else {
                view?.findViewById<View>(family.hpLayoutViewId)?.visibility = View.GONE
            }
        }
    }

    private fun handleLaclos() {
        // For each of the first three families, picks the item to show. It tries an in-progress
        // (status 1) item that is available to this user first, then an unstarted (status 0)
        // available one, then any item not at status 2 even if restricted. Example: with only a
        // restricted unstarted item and no premium, the third rule picks it, and
        // handleSingleCrosswordItem shows it as SUBSCRIBE.
        for ((index, family) in Commons.sData.withIndex()) {
            if (index < LACLOS_IDS.size) {
                val simpleCrossword = (
                        family.crosswords.firstOrNull { it.status == 1 && !(it.isRestricted && !Utils.isPremium()) } ?:
                        family.crosswords.firstOrNull { it.status == 0 && !(it.isRestricted && !Utils.isPremium()) } ?:
                                family.crosswords.firstOrNull { it.status != 2 }
                        )

                    handleSingleCrosswordItem(simpleCrossword, view?.findViewById(LACLOS_IDS[index]))
            }
        }
    }

    /**
     * Does nothing when the slot view or the crossword is null, so a family with no eligible item
     * keeps whatever the layout had.
     */
    private fun handleSingleCrosswordItem(simpleCrossword: CrosswordSimple?, view: ViewGroup?) {
        view?.let {
            if (simpleCrossword != null) {

                // An item is available unless it is restricted and the user is not premium; this
                // flag picks the artwork, the text enablement and the SUBSCRIBE state.
                val available = !(simpleCrossword.isRestricted && !Utils.isPremium())
                view.findViewById<ImageView>(R.id.new_hp_gfx).setImageResource(Utils.getGridGfxId(simpleCrossword, available))
                view.findViewById<View>(R.id.new_hp_text).isEnabled = available

                // The publication date replaces the text only for family ids at or above NORMAL's
                // id; lower ids keep their existing text.
                if (simpleCrossword.familyId >= DownloadableCrossword.NORMAL.familyId) {
                    view.findViewById<TextView>(R.id.new_hp_text)
                            .text = Commons.FENBELIX_DISPLAY_DATE_FORMAT
                            .format(Date(simpleCrossword.updatedPublicationDate))
                }

                // Any available item with a status other than 0 is shown as RESUME, including
                // status 2, since no ENDED branch exists here.
                val state = when {
                    !available -> SUBSCRIBE
                    simpleCrossword.status == 0 -> PLAY
                    else -> RESUME
                }
                Utils.setButton(view.findViewById(R.id.new_hp_button), state, false)

                // The click goes to MainActivity whatever the state, passing the type looked up
                // from the family id, so subscribe handling for restricted items is left to
                // crosswordPressed.
                view.findViewById<View>(R.id.new_hp_clickable).setOnClickListener {
                    (lifecycleActivity as MainActivity).crosswordPressed(
                            simpleCrossword,
                            DownloadableCrossword.getTypeBasingOnFamilyId(simpleCrossword.familyId),
                            "FenbelixJeux")
                }
            }
        }
    }

    private fun handleMotsMeles() {
        // A single permission check (id 4) covers all three modes, so they are always enabled or
        // disabled together.
        val canPlay = Utils.canPlayToday(lifecycleActivity!!, 4)
        for (i in MELES_GFXS.indices) {
            view?.findViewById<View>(MELES_GFXS[i])?.isEnabled = canPlay
            view?.findViewById<View>(MELES_TITLES[i])?.isEnabled = canPlay
            Utils.setButton(view?.findViewById(MELES_BUTTONS[i]), if (canPlay) PLAY else SUBSCRIBE, false)
        }
    }

    private fun handle7Letters() {
        // The checks are ordered plus (3) then normal (1) to line up with GFX_7_LETTERS and
        // BUTTON_7_LETTERS.
        val canPlay = arrayOf(
            Utils.canPlayToday(lifecycleActivity!!, 3),
            Utils.canPlayToday(lifecycleActivity!!, 1)
        )

        for (i in 0..1) {
            view?.findViewById<View>(GFX_7_LETTERS[i])?.isEnabled = canPlay[i]
            Utils.setButton(view?.findViewById(BUTTON_7_LETTERS[i]), if (canPlay[i]) PLAY else SUBSCRIBE, true)
        }
    }

    /**
     * Premium users lose the subscribe banner and get a different explanation text. The two app
     * links read "open" or "download" depending on whether the matching package is installed, and
     * onClick opens or installs the same package names.
     */
    private fun handlePremium() {
        if (Utils.isPremium()) {
            // Remove subscribe
            view?.findViewById<View>(R.id.new_hp_subscribe_layout)?.visibility = View.GONE

            // Set other apps explanation text
            view?.findViewById<TextView>(R.id.new_hp_other_app_info)?.text =
                (getString(R.string.new_hp_other_app_premium))
        } else {
            // Keep subscribe layout
            view?.findViewById<View>(R.id.new_hp_subscribe_layout)?.visibility = View.VISIBLE
            // The subscribe string is parsed as HTML so markup in the resource is rendered.
            view?.findViewById<TextView>(R.id.new_hp_subscribe)?.text = Html.fromHtml(getString(R.string.new_hp_subscribe_top))

            // Set other apps explanation text
            view?.findViewById<TextView>(R.id.new_hp_other_app_info)?.text =
                (getString(R.string.new_hp_other_app_non_premium))
        }

        // Fenbelix
        view?.findViewById<TextView>(R.id.new_hp_fenbelix)?.setText(
            if (Utils.isAppInstalled(lifecycleActivity, "fr.fentefen.lefigarov3")) R.string.new_hp_other_app_open_fenbelix
            else R.string.new_hp_other_app_download_fenbelix)

        // Kiosk
        view?.findViewById<TextView>(R.id.new_hp_kiosk)?.setText(
            if (Utils.isAppInstalled(lifecycleActivity, "com.milibris.standalone.app.lefigaro")) R.string.new_hp_other_app_open_kiosk
            else R.string.new_hp_other_app_download_kiosk)
    }

    private fun handleDaily() {
        // Each family shows its daily block only when it has a daily item that is already
        // downloaded; otherwise the block is hidden until a download broadcast triggers this
        // method again.
        for (crossword in DownloadableCrossword.values()) {
            val crosswordForHp = crossword.getCrosswordForDailyHp()
            if (crosswordForHp != null && crosswordForHp.isDownloaded) {
                view?.findViewById<View>(crossword.hpFullViewId)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(crossword.hpDateViewId)?.text =
                        getString(R.string.new_hp_date,
                                Commons.FENBELIX_DISPLAY_DATE_FORMAT.format(
                                        Date(crosswordForHp.updatedPublicationDate)))
                // Greyed out when finished (status 2) or locked for a non-premium user.
                val available = crosswordForHp.status != 2 &&
                    !(crosswordForHp.isRestricted && !Utils.isPremium())
                view?.findViewById<View>(crossword.hpDateViewId)?.isEnabled = available
                view?.findViewById<View>(crossword.hpGfxViewId)?.isEnabled = available

                // Locking takes priority over progress. Example: a restricted item at status 1
                // seen by a non-premium user shows SUBSCRIBE, not RESUME.
                val state =
                        if (crosswordForHp.isRestricted && !Utils.isPremium())
                            SUBSCRIBE
                        else if (crosswordForHp.status == 1)
                            RESUME
                        else if (crosswordForHp.status == 2)
                            ENDED
                        else
                            PLAY

                Utils.setButton(view?.findViewById(crossword.hpButtonViewId), state, true)

                // ENDED falls into the empty branch, so a finished daily crossword stays visible
                // but clicking it does nothing.
                view?.findViewById<View>(crossword.hpClickableViewId)?.setOnClickListener {
                    when (state) {
                        RESUME, PLAY -> (lifecycleActivity as MainActivity).crosswordPressed(
                            crosswordForHp,
                            crossword.type,
                            "FenbelixJeux")

                        SUBSCRIBE ->
                            ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list", crossword.statName)
                        else -> {}
                    }
                }
            } else {
                view?.findViewById<View>(crossword.hpFullViewId)?.visibility = View.GONE
            }
        }

        // Called here so the daily challenge views are correct right after a redraw or a download,
        // without waiting for the next tick.
        handleDailyTimer()
    }

    /**
     * Each daily challenge view shows either PLAY with today's date or ENDED with a countdown, as
     * decided by Utils.canPlayDailyChallenge for that index.
     */
    private fun handleDailyTimer() {
        val now = System.currentTimeMillis()

        // Enable/disable main menu buttons according to state
        for (i in TIMER_MAIN_VIEW_IDS.indices) {
            val available = Utils.canPlayDailyChallenge(lifecycleActivity, i)

            if (available) {
                Utils.setButton(view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById(R.id.new_hp_main_button), PLAY, true)
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<View>(R.id.new_hp_main_gfx)?.isEnabled = true
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<View>(R.id.new_hp_main_info)?.isEnabled = true
                // Shows the current date, not a stored challenge date, so the label follows the
                // device clock.
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<TextView>(R.id.new_hp_main_info)?.text =
                        (getString(R.string.new_hp_date, Commons.FENBELIX_DISPLAY_DATE_FORMAT.format(Date(System.currentTimeMillis()))))
            } else {
                Utils.setButton(view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById(R.id.new_hp_main_button), ENDED, true)
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<View>(R.id.new_hp_main_gfx)?.isEnabled = false
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<View>(R.id.new_hp_main_info)?.isEnabled = false

                // Builds the countdown from the value returned by Utils.getTimeMillisOfStartDay.
                val millisOfStartDay = Utils.getTimeMillisOfStartDay()
                // This equals the start value plus the time left in the day. Example: with start S
                // and now at S plus 10 hours, the result is S plus 14 hours, and formatting it
                // with FULL_HOUR_FORMAT shows 14:00:00 when S is local midnight.
                val timeRemaining = millisOfStartDay + (TimeUnit.DAYS.toMillis(1L) - (now - millisOfStartDay))
                view?.findViewById<View>(TIMER_MAIN_VIEW_IDS[i])?.findViewById<TextView>(R.id.new_hp_main_info)?.text =
                        getString(R.string.new_hp_time, Commons.FULL_HOUR_FORMAT.format(Date(timeRemaining)))
            }
        }
    }

    /**
     * The screen keeps no instance state; restoreState, saveState and populateArguments are empty
     * because onStart rebuilds everything from shared data.
     */
    override fun restoreState(savedInstanceState: Bundle?) {

    }

    override fun saveState(outState: Bundle?) {

    }

    override fun populateArguments(savedInstanceState: Bundle?) {

    }
}
