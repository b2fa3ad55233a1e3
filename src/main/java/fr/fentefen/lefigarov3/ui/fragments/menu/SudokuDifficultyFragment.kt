/*
 * Builds a menu with one row per difficulty in Commons.sSudoku, and opens SudokuListFragment for a
 * difficulty's id when its row is tapped. Each row shows the difficulty's name and a drawable
 * chosen by its position. The back, rules and debug buttons share this fragment as their click
 * listener, and onClick tells them apart by view id. Both navigations replace R.id.container and
 * push the transaction on the back stack, so pressing back returns to this menu. A screen stat is
 * logged on each onStart.
 */
package fr.fentefen.lefigarov3.ui.fragments.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.ui.fragments.sudoku.SudokuListFragment

/**
 * Fragment that displays the available sudoku difficulty levels
 */
class SudokuDifficultyFragment : BaseFragment(), View.OnClickListener {
    override fun populateArguments(savedInstanceState: Bundle?) {
    }

    override fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun saveState(outState: Bundle?) {
    }

    companion object {
        /**
         * The array is indexed by row position: the first difficulty gets the easy drawable and
         * the fourth gets the expert one, so Commons.sSudoku may hold at most four entries.
         */
        val SUDOKU_GFX_IDS = arrayOf(R.drawable.sel_sudoku_easy, R.drawable.sel_sudoku_medium, R.drawable.sel_sudoku_hard, R.drawable.sel_sudoku_expert)

        fun newInstance() = SudokuDifficultyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sudoku_difficulties, container, false)

        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_sudoku_rules).setOnClickListener(this)
        view.findViewById<View>(R.id.games_sudoku_debug_menu).setOnClickListener(this)

        // With no sudoku data, no rows are built and the list keeps its inflated contents.
        if (Commons.sSudoku != null) {
            var i = 0
            view.findViewById<ViewGroup>(R.id.games_difficulties_items).apply {
                // Clearing first leaves only the generated rows in the list.
                removeAllViews()
                Commons.sSudoku.forEach { difficulty ->
                    val item = inflater.inflate(R.layout.view_games_sudoku_difficulty_item, null)

                    item.findViewById<TextView>(R.id.sudoku_item_info).setText(difficulty.name)
                    item.findViewById<ImageView>(R.id.sudoku_item_gfx).setImageResource(SUDOKU_GFX_IDS[i])
                    // The listener captures this row's difficulty, so each row opens its own list.
                    item.findViewById<View>(R.id.sudoku_item_clickable).setOnClickListener {
                        getLifecycleActivity()?.apply {
                            supportFragmentManager?.apply {
                                beginTransaction()?.apply {
                                    replace(R.id.container, SudokuListFragment.newInstance(difficulty.id))?.apply {
                                        addToBackStack(null)?.apply {
                                            // commitAllowingStateLoss commits even after the
                                            // activity has saved its state, where commit would
                                            // throw.
                                            commitAllowingStateLoss()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    addView(item)
                    // i is incremented after each row, so it always matches the index of the next
                    // difficulty.
                    i++
                }
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again when the fragment returns from the back stack, so the stat is sent on
        // each return too.
        sendStat()
    }

    override fun onClick(v: View?) {
        // A null view or any other id falls through and does nothing.
        when (v?.id) {
            R.id.crossword_hp_back -> {
                getLifecycleActivity()?.onBackPressed()
            }
            R.id.crosswords_sudoku_rules -> {
                showRules()
            }
            R.id.games_sudoku_debug_menu -> {
                showDebugMenu()
            }
        }
    }

    private fun showRules() {
        // The cast requires the host to be MainActivity, and any other host makes it throw.
        val activity = getLifecycleActivity() as MainActivity
        activity.showRules(R.id.sudoku_rules)
    }

    private fun showDebugMenu() {
        getLifecycleActivity()?.apply {
            supportFragmentManager?.apply {
                beginTransaction()?.apply {
                    replace(R.id.container, SudokuDebugMenuFragment.newInstance())?.apply {
                        addToBackStack(null)?.apply {
                            commitAllowingStateLoss()
                        }
                    }
                }
            }
        }
    }

    private fun sendStat() {
        Stats.logScreenEvent(
                context,
                "GameHPView",
                Bundle().apply {
                    putString("gameLabel", "All")
                    putString("gameType", "sudoku")
                }
        )
    }

}
