/*
 * Shows three word game modes behind a shared daily gate, with a countdown to the next day.
 * handleDaily asks Utils.canPlayToday, then for each container in VIEW_IDS enables or dims the
 * graphic, sets the button to PLAY or SUBSCRIBE and, when the modes are locked, shows the timer.
 * It runs once in onStart and then every second through timerRunnable until onStop removes it, so
 * the lock and the timer update while the screen is visible. Taps check the gate again and open
 * either the chosen mode or the subscribe screen.
 */
package fr.fenbelix.crosswords.ui.fragments.wordfresh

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

class WordFreshMenuFragment : BaseFragment(), View.OnClickListener {
    private val timerHandler = Handler()
    /**
     * Posts itself again after each run, which makes a one-second loop that lasts until
     * removeCallbacks in onStop.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            handleDaily()
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_word_fresh_menu, container, false)

        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_training_word_fresh_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_time_limit_word_fresh_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_expert_word_fresh_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_word_fresh_rules).setOnClickListener(this)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Called directly so the buttons are right at once, not only after the first one-second
        // delay.
        handleDaily()
        sendStat()
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    override fun onStop() {
        super.onStop()
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun handleDaily() {
        // Does nothing when the fragment has no activity, because canPlayToday is given a non-null
        // one.
        if (lifecycleActivity != null) {
            val now = System.currentTimeMillis()
            val startDay = Utils.getTimeMillisOfStartDay()
            // Equals startDay plus the time left today. If now is 10 h after startDay, nextDay is
            // startDay + (24 h - 10 h), that is 14 h after startDay.
            val nextDay = startDay + (TimeUnit.DAYS.toMillis(1) - (now - startDay))

            val buttonState: HPButtonState?
            val visibility: Int
            if (Utils.canPlayToday(lifecycleActivity!!, 4)) {
                buttonState = HPButtonState.PLAY
                visibility = View.GONE
            } else {
                buttonState = HPButtonState.SUBSCRIBE
                visibility = View.VISIBLE
            }

            // Each id is a container with its own word_fresh_gfx, word_fresh_timer and
            // word_fresh_button, so the same child ids are searched inside each container.
            for (viewId in VIEW_IDS) {
                view?.findViewById<View>(viewId)?.findViewById<View>(R.id.word_fresh_gfx)?.isEnabled = buttonState == HPButtonState.PLAY
                view?.findViewById<View>(viewId)?.findViewById<View>(R.id.word_fresh_timer)?.visibility = visibility

                Utils.setButton(view?.findViewById<View>(viewId)?.findViewById(R.id.word_fresh_button), buttonState, true)

                // The timer text is written only when locked. In the PLAY state the timer is
                // hidden and its text is left unchanged.
                if (buttonState == HPButtonState.SUBSCRIBE) {
                    view?.findViewById<View>(viewId)?.findViewById<TextView>(R.id.word_fresh_timer)?.text = getString(R.string.new_hp_time, Commons.FULL_HOUR_FORMAT.format(Date(nextDay)))
                }
            }
        }
    }

    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("gameLabel", "All")
        bundle.putString("gameType", "mixwords")
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.crossword_hp_back -> {
                lifecycleActivity?.onBackPressed()
            }
            // The gate is checked again at tap time, since the state may have changed after the
            // last timer tick. lifecycleActivity is assumed non-null here.
            R.id.crosswords_training_word_fresh_clickable, R.id.crosswords_time_limit_word_fresh_clickable, R.id.crosswords_expert_word_fresh_clickable -> if (Utils.canPlayToday(lifecycleActivity!!, 4)) {
                ActivityHelper.openWordFresh(lifecycleActivity, getGameTypeBasingOnId(v!!.id), "GameHP")
            } else {
                ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list", "mixwords")
            }
            // Requires the host activity to be MainActivity, since any other host makes the cast
            // throw ClassCastException.
            R.id.crosswords_word_fresh_rules -> {
                (lifecycleActivity as MainActivity).showRules(R.id.word_fresh_rules)
            }
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // Not used
    }

    override fun saveState(outState: Bundle?) {
        // Not used
    }

    override fun populateArguments(savedInstanceState: Bundle?) {
        // Not used
    }

    /**
     * Maps the three mode buttons to types 0, 1 and 2. Any other id falls back to 2, the same as
     * the expert button.
     */
    private fun getGameTypeBasingOnId(id: Int): Int {
        val type: Int
        when (id) {
            R.id.crosswords_training_word_fresh_clickable -> type = 0
            R.id.crosswords_time_limit_word_fresh_clickable -> type = 1
            R.id.crosswords_expert_word_fresh_clickable -> type = 2
            else -> type = 2
        }

        return type
    }

    companion object {
        /**
         * Ids of the three mode containers that handleDaily updates on every tick.
         */
        val VIEW_IDS = arrayOf(
                R.id.crosswords_training_word_fresh,
                R.id.crosswords_time_limit_word_fresh,
                R.id.crosswords_expert_word_fresh
        )

        fun newInstance(): WordFreshMenuFragment {
            return WordFreshMenuFragment()
        }
    }
}
