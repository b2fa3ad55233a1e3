/*
 * Shows a debug screen whose buttons act on the shared sudoku state held in Commons: one resets
 * progress through Utils, one marks grids solved and saves them, and one flips the fast-solving
 * flag. The fast-solving button's label mirrors Commons.sSudokuFastSolving and is rewritten once
 * the view exists and again after every toggle.
 */
package fr.fentefen.lefigarov3.ui.fragments.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.Utils

class SudokuDebugMenuFragment : BaseFragment() {

    companion object {
        fun newInstance() = SudokuDebugMenuFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_sudoku_debug_menu, container, false).apply {
            findViewById<View>(R.id.sudoku_debug_reset_progress).setOnClickListener({ resetProgress() })
            findViewById<View>(R.id.sudoku_debug_solve_almost_fully).setOnClickListener({ solveAlmostFully() })
            findViewById<View>(R.id.sudoku_debug_fast_solving).setOnClickListener({ setFastSolvingMode() })

            // The safe call skips the back action when the fragment has no activity.
            findViewById<View>(R.id.games_back).setOnClickListener { getLifecycleActivity()?.onBackPressed() }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label is set here rather than in onCreateView because setFastSolvingButton reads the
        // fragment's view, which is only available after onCreateView returns.
        setFastSolvingButton()
    }

    /**
     * No arguments or saved state are used because the fast-solving flag lives in Commons, so
     * these hooks are empty.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
    }

    override fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun saveState(outState: Bundle?) {
    }

    private fun setFastSolvingButton() {
        view?.findViewById<Button>(R.id.sudoku_debug_fast_solving)?.apply {
            text = if (Commons.sSudokuFastSolving) "Fast solving ON" else "Fast solving OFF"
        }
    }


    private fun resetProgress() {
        Utils.setInitialSudokuProgress(getLifecycleActivity())
    }

    // Marks every grid except the last one of each difficulty as solved
    private fun solveAlmostFully() {
        // A difficulty holding one grid or none is left unchanged, because the range 0 until
        // size - 1 is empty.
        Commons.sSudoku.forEach {
            for (i in 0 until it.grids.size - 1) {
                it.grids[i].state = 2
            }
        }

        // Saving once, after every difficulty is updated, hands all the changed states to Utils in
        // a single call.
        Utils.saveSudoku(getLifecycleActivity())
    }

    private fun setFastSolvingMode() {
        // Toggling first lets setFastSolvingButton read the new value.
        Commons.sSudokuFastSolving = !Commons.sSudokuFastSolving
        setFastSolvingButton()
    }
}
