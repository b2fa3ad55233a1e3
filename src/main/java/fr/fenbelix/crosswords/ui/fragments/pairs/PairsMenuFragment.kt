/*
 * Shows the pairs game entry screen, whose single button reads resume, play or subscribe.
 * handleDaily works out that state from a saved game in shared preferences and from
 * Utils.canPlayPairs, then updates the button, artwork and countdown text. It runs on start and
 * then once a second through a self-reposting handler task until the fragment stops. The state it
 * stores is read again by the click handler.
 */
package fr.fenbelix.crosswords.ui.fragments.pairs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import java.util.Date
import java.util.concurrent.TimeUnit

class PairsMenuFragment : BaseFragment(), View.OnClickListener {
    /**
     * Written by handleDaily and read by onClick, so a click acts on the state shown at the last
     * refresh.
     */
    private var state = HPButtonState.PLAY
    private val timerHandler = Handler()
    /**
     * Reposts itself every second, which keeps the button state and countdown text current while
     * the screen stays open.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            handleDaily()
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun populateArguments(savedInstanceState: Bundle?) {
        //Nothing to do here as the fragment has no arguments
    }

    override fun restoreState(savedInstanceState: Bundle?) {}
    override fun saveState(outState: Bundle?) {}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pairs_menu, container, false)
        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener(this)
        view.findViewById<View>(R.id.pairs_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.games_pairs_rules).setOnClickListener(this)
        return view
    }

    override fun onStart() {
        super.onStart()
        handleDaily()
        sendStat()
        // handleDaily has already run once above, so the screen is correct before the first tick.
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    override fun onStop() {
        super.onStop()
        // Without this the runnable would keep reposting itself after the fragment stops.
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun handleDaily() {
        // The handler can fire when no activity is attached, so the whole update is skipped then.
        if (lifecycleActivity != null) {
            val dateNow = System.currentTimeMillis()
            val dateStart = Utils.getTimeMillisOfStartDay()
            // Adds to dateStart the time left until a full day has passed since dateStart. With
            // dateStart at 00:00 and now at 06:00, elapsed is 6 h, left is 18 h, and the value is
            // dateStart + 18 h.
            val dateTomorrow = dateStart + (TimeUnit.DAYS.toMillis(1) - (dateNow - dateStart))
            // A null or empty string both count as no saved game.
            val saved = !TextUtils.isEmpty(
                lifecycleActivity?.getSharedPreferences(
                    "fr.fenbelix.crosswords.prefs_save",
                    Context.MODE_PRIVATE
                )
                    ?.getString("fr.fenbelix.crosswords.prefs_save.pairs_saved", null)
            )
            val canPlayPairs = Utils.canPlayPairs(lifecycleActivity)
            // A saved game takes priority over the play check, so RESUME shows even when
            // canPlayPairs is false.
            state = if (saved) HPButtonState.RESUME else if (canPlayPairs) HPButtonState.PLAY else HPButtonState.SUBSCRIBE
            view?.findViewById<View>(R.id.pairs_gfx)?.setEnabled(state != HPButtonState.SUBSCRIBE)
            // The countdown is shown only in the SUBSCRIBE state and is hidden otherwise.
            view?.findViewById<View>(R.id.pairs_timer)?.setVisibility(if (state != HPButtonState.SUBSCRIBE) View.GONE else View.VISIBLE)
            Utils.setButton(view?.findViewById<ViewGroup>(R.id.pairs_button), state, true)
            if (state == HPButtonState.SUBSCRIBE) {
                view?.findViewById<TextView?>(R.id.pairs_timer)?.setText(
                    getString(
                        R.string.new_hp_time,
                        Commons.FULL_HOUR_FORMAT.format(Date(dateTomorrow))
                    )
                )
            }
        }
    }

    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("gameLabel", "All")
        bundle.putString("gameType", "paires_ou_perds")
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.crossword_hp_back -> lifecycleActivity?.onBackPressed()
            // A saved board resumes, as the RESUME button shown says; otherwise canPlayPairs is
            // checked again at click time.
            R.id.pairs_clickable -> if (state == HPButtonState.RESUME || Utils.canPlayPairs(lifecycleActivity)) {
                ActivityHelper.openPairs(lifecycleActivity!!, "GameHP")
            } else {
                ActivityHelper.openPremiumSubscribeActivity(
                    lifecycleActivity,
                    "games_list",
                    "paires_ou_perds"
                )
            }
            // Opens the rules by the pairs_rules id, not by the id of the button that was clicked.
            R.id.games_pairs_rules -> (lifecycleActivity as MainActivity).showRules(R.id.pairs_rules)
        }
    }

    companion object {
        fun newInstance(): PairsMenuFragment {
            return PairsMenuFragment()
        }
    }
}
