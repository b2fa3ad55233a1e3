/*
 * Shows the seven-letter game menu with three entries (normal, daily, random), each either
 * playable or locked until the next day. On start it refreshes every entry's state, logs a screen
 * view and begins a one-second loop that repeats the refresh so the countdown on locked entries
 * keeps moving. Stopping the fragment ends that loop. A click on an entry re-checks availability
 * through Utils before opening the game with the type number tied to that entry.
 */
package fr.fenbelix.crosswords.ui.fragments.seven

import android.app.Activity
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

class SevenLettersMenuFragment : BaseFragment(), View.OnClickListener {
    
    /**
     * The runnable re-posts itself after each run, so one post in onStart keeps handleDaily
     * running every second until onStop removes it.
     */
    private val timerHandler = Handler()
    private val timerRunnable = object : Runnable {
        override fun run() {
            handleDaily()
            timerHandler.postDelayed(this, 1000)
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_seven_letters_menu, container, false)
        v.findViewById<View>(R.id.crossword_hp_back).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_normal_seven_letters_clickable).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_daily_seven_letters_clickable).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_seven_letters_random_clickable).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_seven_letters_rules).setOnClickListener(this)
        return v
    }
    
    override fun onStart() {
        super.onStart()
        handleDaily()
        sendStat()
        
        // The first tick is delayed by a second because handleDaily has just run directly above.
        timerHandler.postDelayed(timerRunnable, 1000)
    }
    
    override fun onStop() {
        super.onStop()
        
        // Without this the runnable would keep re-posting itself and refreshing views while the
        // fragment is stopped.
        timerHandler.removeCallbacks(timerRunnable)
    }
    
    private fun handleDaily() {
        // The whole refresh is skipped when detached, since every availability check below needs
        // the activity.
        if (lifecycleActivity != null) {
            val now = System.currentTimeMillis()
            val midnight = Utils.getTimeMillisOfStartDay()
            // time left until the next day, shifted onto today's start so it formats as hours and minutes
            val endOfDay = midnight + (TimeUnit.DAYS.toMillis(1) - (now - midnight))
            
            // Index order matches VIEW_IDS: the normal entry checks type 1, daily checks the daily
            // challenge and random checks type 3.
            val free = booleanArrayOf(
                Utils.canPlayToday(lifecycleActivity!!, 1),
                Utils.canPlayDailyChallenge(lifecycleActivity, 0),
                Utils.canPlayToday(lifecycleActivity!!, 3)
            )
            // A locked daily entry shows ENDED, while locked normal and random entries show
            // SUBSCRIBE.
            val buttonState = arrayOf(
                if (free[0]) HPButtonState.PLAY else HPButtonState.SUBSCRIBE,
                if (free[1]) HPButtonState.PLAY else HPButtonState.ENDED,
                if (free[2]) HPButtonState.PLAY else HPButtonState.SUBSCRIBE)
            
            // For each entry, a locked state greys the graphic, shows the timer and swaps the
            // button, while a free state hides the timer.
            for ((index, viewId) in VIEW_IDS.withIndex()) {
                view?.findViewById<View>(viewId)?.findViewById<View>(R.id.seven_gfx)?.isEnabled = free[index]
                view?.findViewById<View>(viewId)?.findViewById<View>(R.id.seven_timer)?.visibility =
                        if (free[index]) View.GONE else View.VISIBLE
                
                Utils.setButton(view?.findViewById<View>(viewId)?.findViewById(R.id.seven_button),
                        buttonState[index], true)
                
                // Worked example for the timer text: at 18:30 with the start of day at midnight,
                // 18.5 h have elapsed, so endOfDay lands 5.5 h after midnight and its time of day
                // reads 05:30, the time left.
                if (!free[index]) {
                    val timer = view?.findViewById<View>(viewId)?.findViewById<TextView>(R.id.seven_timer)
                    if (timer != null) {
                        timer.text = getString(R.string.new_hp_time,
                                Commons.FULL_HOUR_FORMAT.format(Date(endOfDay)))
                    }
                }
            }
        }
    }
    
    private fun sendStat() {
        val params = Bundle()
        params.putString("gameLabel", "All")
        params.putString("gameType", "7_letter")
        Stats.logScreenEvent(context, "GameHPView", params)
    }
    
    override fun onClick(v: View?) {
        val id = v?.id
        
        when {
            id == R.id.crossword_hp_back -> lifecycleActivity?.onBackPressed()
            id == R.id.crosswords_seven_letters_random_clickable
                    || id == R.id.crosswords_normal_seven_letters_clickable -> {
                // Both buttons share this branch; the normal entry maps to type 1 and the random
                // entry to 3, the same numbers handleDaily checks for them.
                val type = if (v?.id == R.id.crosswords_normal_seven_letters_clickable) 1 else 3
                val activity = lifecycleActivity
                
                // Availability is checked again at click time because the shown state may be up to
                // a second old, and the game opens only when this returns true.
                if (Utils.canPlayTodayWithPossibleWarning(activity!!, true, type)) {
                    ActivityHelper.openSevenLetters(activity, type, "GameHP")
                }
            }
            
            // The daily entry uses its own check and opens with type 2.
            id == R.id.crosswords_daily_seven_letters_clickable -> if (Utils.canPlayDailyChallenge(lifecycleActivity,
                            0)) {
                ActivityHelper.openSevenLetters(lifecycleActivity as Activity, 2,
                        "GameHP")
            }
            // Assumes the host activity is MainActivity; any other host makes this cast throw.
            id == R.id.crosswords_seven_letters_rules -> (lifecycleActivity as MainActivity).showRules(
                    R.id.seven_letters_rules)
        }
    }
    
    override fun populateArguments(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun restoreState(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun saveState(outState: Bundle?) { /* NOOP */
    }
    
    companion object {
        /**
         * handleDaily relies on this order, indexing its free and buttonState arrays in parallel
         * with this array.
         */
        val VIEW_IDS = arrayOf(R.id.crosswords_normal_seven_letters_clickable,
                R.id.crosswords_daily_seven_letters_clickable,
                R.id.crosswords_seven_letters_random_clickable)
        
        fun newInstance(): SevenLettersMenuFragment {
            return SevenLettersMenuFragment()
        }
    }
}
