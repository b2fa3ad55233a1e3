/*
 * Shows the games tab: it inflates a list of game entries, sends every tap to one click handler,
 * and on each start refreshes how the arrow-crossword entry looks and logs a screen event. A tap
 * maps the tapped view's id to a new menu fragment. The result is null when that game's data is
 * not ready, or when no arrow crossword is available, in which case a premium subscribe screen
 * opens instead. A non-null fragment is pushed onto the container with a back-stack entry so Back
 * returns here.
 */
package fr.fenbelix.crosswords.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightMenuFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.FamilyListFragment
import fr.fenbelix.crosswords.ui.fragments.crosswords.LaclosFragment
import fr.fenbelix.crosswords.ui.fragments.decodeur.DecodeurMenuFragment
import fr.fenbelix.crosswords.ui.fragments.pairs.PairsMenuFragment
import fr.fenbelix.crosswords.ui.fragments.seven.SevenLettersMenuFragment
import fr.fenbelix.crosswords.ui.fragments.wordfresh.WordFreshMenuFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fentefen.lefigarov3.ui.fragments.menu.SudokuDifficultyFragment

class GamesFragment : BaseFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): GamesFragment {
            return GamesFragment()
        }
    }

    override fun getTabId(): Int {
        return R.id.bottom_bar_games
    }

    /**
     * This fragment keeps no arguments or state of its own, so the three state hooks are left
     * empty.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
    }

    override fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun saveState(outState: Bundle?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_games, container, false)

        v.findViewById<View>(R.id.crosswords_games_laclos).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_fenbelix).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_fleches_games_fenbelix).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_seven_letters).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_word_fresh).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_sudoku).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_cir).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_decodeur).setOnClickListener(this)
        v.findViewById<View>(R.id.crosswords_games_pairs).setOnClickListener(this)
        return v
    }

    /**
     * Runs on every start, not just on creation, so a change in arrow-crossword availability made
     * while another screen was shown is reflected when the user comes back.
     */
    override fun onStart() {
        super.onStart()
        setMotsFlechesView()
        sendStat()
    }

    private fun sendStat() {
        Stats.logScreenEvent(context, "LesJeuxHP", null)
    }

    /**
     * Only the icon, arrow and text are disabled; the entry itself keeps its click listener, so a
     * tap on a locked entry still reaches onClick.
     */
    private fun setMotsFlechesView() {
        val isAvailable = DownloadableCrossword.FLECHES.isAnyCrosswordAvailable
        view?.findViewById<View>(R.id.crosswords_fleches_games_fenbelix_icon)?.isEnabled = isAvailable
        view?.findViewById<View>(R.id.crosswords_fleches_games_fenbelix_arrow)?.isEnabled = isAvailable
        view?.findViewById<View>(R.id.crosswords_fleches_games_fenbelix_arrow)?.requestLayout()
        view?.findViewById<View>(R.id.crosswords_fleches_games_fenbelix_text)?.isEnabled = isAvailable
    }

    override fun onClick(v: View?) {
        // Each branch yields the fragment to open, or null when the tap should not navigate.
        val fragment = when (v?.id) {
            R.id.crosswords_games_laclos -> LaclosFragment.newInstance()
            R.id.crosswords_games_fenbelix -> FamilyListFragment
                    .newInstance(DownloadableCrossword.NORMAL.familyId)
            R.id.crosswords_fleches_games_fenbelix -> {
                // Availability is checked again at tap time instead of being read from the enabled
                // state set in onStart.
                if (DownloadableCrossword.FLECHES.isAnyCrosswordAvailable) {
                    FamilyListFragment.newInstance(DownloadableCrossword.FLECHES.familyId)
                } else {
                    ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list",
                            DownloadableCrossword.FLECHES.statName)
                    null
                }
            }
            // Seven letters, word fresh and count-it-right open only once their database helper
            // reports it is initialized; otherwise the tap does nothing.
            R.id.crosswords_games_seven_letters ->
                if (SevenDatabaseHelper.isInitialized(lifecycleActivity))
                    SevenLettersMenuFragment.newInstance()
                else
                    null
            R.id.crosswords_games_word_fresh ->
                if (FreshDatabaseHelper.isInitialized(lifecycleActivity))
                    WordFreshMenuFragment.newInstance()
                else
                    null
            R.id.crosswords_games_pairs -> {
                PairsMenuFragment.newInstance()
            }
            R.id.crosswords_games_cir ->
                if (CountDatabaseHelper.isInitialized(lifecycleActivity))
                    CountItRightMenuFragment.newInstance()
                else
                    null
            R.id.crosswords_games_decodeur -> {
                DecodeurMenuFragment.newInstance()
            }
            R.id.crosswords_games_sudoku -> {
                SudokuDifficultyFragment.newInstance()
            }
            else -> null
        }

        // add keeps this fragment's view underneath the new one. The safe calls skip navigation
        // when there is no host activity.
        if (fragment != null) {
            lifecycleActivity?.supportFragmentManager?.beginTransaction()
                    ?.add(R.id.container, fragment, null)
                    ?.addToBackStack(null)
                    ?.commit()
        }
    }
}
