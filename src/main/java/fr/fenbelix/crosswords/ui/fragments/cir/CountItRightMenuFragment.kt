/*
 * Shows two game entries, training and daily, each with a button reading play, subscribe or ended,
 * and a countdown while the entry cannot be played. handleDaily rebuilds both entries from Utils
 * availability checks, once in onStart and then every second through a runnable that reposts
 * itself until onStop cancels it. Clicks run the same checks again before opening a game, the
 * subscription screen or the rules. No state is saved or restored, because everything is
 * recomputed on start.
 */
package fr.fenbelix.crosswords.ui.fragments.cir

import android.os.Bundle
import android.os.Handler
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

class CountItRightMenuFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Order matches the canPlays and states arrays in handleDaily: index 0 is training, index 1
         * is daily.
         */
        val VIEW_IDS = arrayOf(
            R.id.crosswords_training_cir_clickable,
            R.id.crosswords_daily_cir_clickable)

        fun newInstance(): CountItRightMenuFragment {
            return CountItRightMenuFragment()
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment. The runnable reposts
     * itself every 1000 ms, so only removeCallbacks in onStop stops it.
     */
    private val timerHandler: Handler = Handler()
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            handleDaily()
            timerHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * There is nothing to keep across recreation, because handleDaily rebuilds the screen from the
     * clock and the Utils checks.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {}

    override fun restoreState(savedInstanceState: Bundle?) {}

    override fun saveState(outState: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cir_menu, container, false)

        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_daily_cir_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_training_cir_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_cir_rules).setOnClickListener(this)

        return view
    }

    override fun onStart() {
        super.onStart()
        handleDaily()
        sendStat()
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    override fun onStop() {
        super.onStop()
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun handleDaily() {
        // Skips the refresh when detached, because both availability checks need the activity.
        if (getLifecycleActivity() != null) {
            val now = System.currentTimeMillis()
            val startDay = Utils.getTimeMillisOfStartDay()
            // Local midnight plus the time left in the day, so the hour format shows a countdown
            val nextDay = startDay + (TimeUnit.DAYS.toMillis(1) - (now - startDay))

            // For example, 18h30 after startDay, nextDay is startDay plus 5h30, so the formatted
            // time reads the 5h30 that is left.
            val canPlays =
                arrayOf(
                    Utils.canPlayToday(getLifecycleActivity()!!, 5),
                    Utils.canPlayDailyChallenge(getLifecycleActivity(), 1)
                )

            // When an entry cannot be played, training falls back to SUBSCRIBE and daily falls
            // back to ENDED.
            val states = arrayOf(
                if (canPlays[0]) HPButtonState.PLAY else HPButtonState.SUBSCRIBE,
                if (canPlays[1]) HPButtonState.PLAY else HPButtonState.ENDED)

            for (i in VIEW_IDS.indices) {
                val id = VIEW_IDS[i]
                // The safe calls skip an entry whose view is missing or already destroyed. The
                // timer is shown, and filled in below, only while the entry cannot be played.
                view?.findViewById<View>(id)?.findViewById<View>(R.id.cir_gfx)?.isEnabled = canPlays[i]
                view?.findViewById<View>(id)?.findViewById<View>(R.id.cir_timer)?.visibility = if (canPlays[i]) View.GONE else View.VISIBLE
                Utils.setButton(view?.findViewById<View>(id)?.findViewById(R.id.cir_button), states[i], true)
                if (!canPlays[i]) {
                    view?.findViewById<View>(id)?.findViewById<TextView>(R.id.cir_timer)?.text = getString(R.string.new_hp_time, Commons.FULL_HOUR_FORMAT.format(Date(nextDay)))
                }
            }
        }
    }

    private fun sendStat() {
        val params = Bundle()
        // This is logged on every onStart, so returning to the screen logs it again.
        params.putString("gameLabel", "All")
        params.putString("gameType", "count_it_right")
        Stats.logScreenEvent(context, "GameHPView", params)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.crossword_hp_back -> {
                getLifecycleActivity()?.onBackPressed()
            }
            R.id.crosswords_daily_cir_clickable -> {
                // Availability is checked again at click time because the state on screen can be
                // up to a second old. A daily entry that cannot be played does nothing.
                if (Utils.canPlayDailyChallenge(getLifecycleActivity()!!, 1)) {
                    ActivityHelper.openCountItRightActivity(getLifecycleActivity(), 2, "GameHP")
                }
            }
            R.id.crosswords_training_cir_clickable -> {
                if (Utils.canPlayToday(getLifecycleActivity()!!, 5)) {
                    ActivityHelper.openCountItRightActivity(getLifecycleActivity(), 1, "GameHP")
                } else {
                    // Unlike daily, a training entry that cannot be played opens the subscription
                    // screen.
                    ActivityHelper.openPremiumSubscribeActivity(getLifecycleActivity(), "games_list", "count_it_right")
                }
            }
            // Assumes the host is MainActivity; any other host makes this cast throw.
            R.id.crosswords_cir_rules -> {
                (getLifecycleActivity() as MainActivity).showRules(R.id.count_rules)
            }
        }
    }
}
