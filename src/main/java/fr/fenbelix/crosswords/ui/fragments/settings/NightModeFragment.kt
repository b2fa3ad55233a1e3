/*
 * Lets the user pick one of three night-mode rows, and saves the choice only when the view is torn
 * down. onActivityCreated reads the stored int from the shared preferences file, maps it to a row
 * index through NIGHT_MODE_VALUES, and marks that row's radio view as selected. A click on a row's
 * text view only moves mCurrentSelection and repaints the radios. In onDestroyView, if the index
 * differs from the one loaded at start, the row label is logged, the mapped value is committed,
 * and Utils.setNightMode is called. The three id arrays and the value array share one index, so
 * they must keep the same length and order.
 */
package fr.fenbelix.crosswords.ui.fragments.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.Utils

class NightModeFragment : BaseFragment(), View.OnClickListener {

    companion object {

        /**
         * Row labels that receive clicks. The position of the clicked id becomes
         * mCurrentSelection, and the same index picks the label text that is logged on save.
         */
        private val TEXT_VIEWS_IDS = intArrayOf(
                R.id.crosswords_settings_night_mode_never,
                R.id.crosswords_settings_night_mode_auto,
                R.id.crosswords_settings_night_mode_on
        )

        /**
         * Radio views driven by the selected state rather than a checked state. Entry i here must
         * describe the same option as TEXT_VIEWS_IDS[i].
         */
        private val CHECKBOX_IDS = intArrayOf(
                R.id.crosswords_settings_night_mode_never_radio,
                R.id.crosswords_settings_night_mode_auto_radio,
                R.id.crosswords_settings_night_mode_on_radio
        )

        // Stored preference values, in the same order as TEXT_VIEWS_IDS
        private val NIGHT_MODE_VALUES = intArrayOf(
                0,
                1,
                2
        )

        fun newInstance(): NightModeFragment {
            return NightModeFragment()
        }

    }

    /**
     * An index into the three arrays, not the stored preference value. It stays 0 until
     * onActivityCreated loads the saved choice.
     */
    private var mCurrentSelection: Int = 0
    /**
     * The index matching the preference when the screen opened. Teardown compares against it, so
     * an unchanged choice writes and logs nothing.
     */
    private var mInitialSelection: Int = 0

    override fun populateArguments(savedInstanceState: Bundle?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_night_mode, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener {
            lifecycleActivity!!.onBackPressed()
        }
        for (id in TEXT_VIEWS_IDS) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        return view
    }

    /**
     * Reading preferences needs lifecycleActivity, so the saved choice is loaded here, after
     * onCreateView, and only then are the radios painted.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.setInitialSelection()
        mCurrentSelection = mInitialSelection
        this.handleDefaultTabChosen()
    }

    override fun saveState(outState: Bundle?) {
    }

    override fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun onDestroyView() {
        if (view != null && mCurrentSelection != mInitialSelection) {
            val bundle = Bundle()
            // Logs the visible label text, so the event value follows the displayed string for
            // that row.
            val tv = requireView().findViewById<View>(TEXT_VIEWS_IDS[mCurrentSelection]) as TextView
            bundle.putString("value", tv.text.toString())
            Stats.logActionEvent(context, "SetNightMode", bundle)

            // commit() writes synchronously, so the write has finished before Utils.setNightMode
            // is called.
            lifecycleActivity!!.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("fr.fenbelix.crosswords.prefs_save.night_mode", NIGHT_MODE_VALUES[mCurrentSelection])
                    .commit()
            Utils.setNightMode(lifecycleActivity)
        }
        super.onDestroyView()
    }

    private fun handleDefaultTabChosen() {
        if (view != null) {
            for (id in CHECKBOX_IDS) {
                requireView().findViewById<View>(id).isSelected = false
            }
            // Every radio is cleared first, so exactly one stays selected after each change.
            requireView().findViewById<View>(CHECKBOX_IDS[mCurrentSelection]).isSelected = true
        }
    }

    private fun setInitialSelection() {
        val nightMode = lifecycleActivity!!.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                .getInt("fr.fenbelix.crosswords.prefs_save.night_mode", 1)
        mInitialSelection = 0
        for (i in NIGHT_MODE_VALUES.indices) {
            if (nightMode == NIGHT_MODE_VALUES[i]) {
                mInitialSelection = i
                break
            }
        }
    }

    /**
     * Ignores clicks from ids not in TEXT_VIEWS_IDS and clicks after the view is gone. Nothing is
     * saved here; saving waits for onDestroyView.
     */
    override fun onClick(v: View) {
        var found = false
        if (view != null) {
            for (i in TEXT_VIEWS_IDS.indices) {
                if (v.id == TEXT_VIEWS_IDS[i]) {
                    mCurrentSelection = i
                    found = true
                    break
                }
            }
            if (found) {
                handleDefaultTabChosen()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Stats.logScreenEvent(context, "ParametersNightModeView", null)
    }
}
