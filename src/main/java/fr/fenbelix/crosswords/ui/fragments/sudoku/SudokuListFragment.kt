/*
 * Lists the sudoku grids of one difficulty and sends each tap to play or subscribe. The difficulty
 * id comes from a Bundle. Each onStart finds that id in Commons.sSudoku, copies the difficulty's
 * itemsToDisplay into the shared items list, sets the header, refreshes the adapter and logs a
 * screen event. The inner ItemsAdapter reads items directly, so items must be refilled before
 * notifyDataSetChanged for the rows to change. Each row picks its click action from its
 * HPButtonState at bind time.
 */
package fr.fenbelix.crosswords.ui.fragments.sudoku

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.data.model.sudoku.HPItemHelper
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class SudokuListFragment : BaseFragment() {
    /**
     * The fragment owns this list and ItemsAdapter reads it by position. It is refilled in place,
     * so the adapter keeps pointing at the same list.
     */
    private val items = ArrayList<HPItemHelper>()
    private var difficultyId: String? = null
    private var difficultyName: String? = null
    private var adapter: ItemsAdapter? = null

    override fun saveState(outState: Bundle?) {
        outState?.putString(ARGUMENT_DIFFICULTY_ID, difficultyId)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        difficultyId = savedInstanceState?.getString(ARGUMENT_DIFFICULTY_ID)
    }

    /**
     * Delegates to restoreState, so difficultyId is read from the Bundle passed in, under the same
     * key that newInstance and saveState write.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sudoku_list, container, false)
        view.findViewById<View>(R.id.sudoku_back).setOnClickListener {
            lifecycleActivity?.onBackPressed()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<RecyclerView>(R.id.sudoku_recycler)
            ?.layoutManager =
            LinearLayoutManager(lifecycleActivity)
        adapter = ItemsAdapter()
        view?.findViewById<RecyclerView>(R.id.sudoku_recycler)?.adapter = adapter
    }

    /**
     * Order matters: getItems must fill items before the adapter is notified, and before sendStat,
     * so that difficultyName is already set.
     */
    override fun onStart() {
        super.onStart()
        getItems()
        adapter?.notifyDataSetChanged()
        sendStat()
    }

    /**
     * Only the first difficulty whose id equals difficultyId is used. If none matches, items, the
     * header and difficultyName keep their previous values.
     */
    private fun getItems() {
        for (difficulty in Commons.sSudoku) {
            if (difficulty.id == difficultyId) {
                difficultyName = difficulty.name

                view?.findViewById<TextView>(R.id.sudoku_header)?.text = difficultyName

                // Clearing first stops the list from growing each time onStart runs again.
                items.clear()
                items.addAll(difficulty.itemsToDisplay)
                break
            }
        }
    }

    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("gameLabel", difficultyName)
        bundle.putString("gameType", "sudoku")
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    inner class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(
                R.layout.view_sudoku_list_item,
                parent,
                false
            )
            return ViewHolder(view)
        }

        /**
         * Views are looked up through itemView on every bind because ViewHolder keeps no
         * references.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val helper = items[position]

            holder.itemView.findViewById<ImageView>(R.id.sudoku_grid).setImageResource(helper.gridGfx)
            holder.itemView.findViewById<ImageView>(R.id.sudoku_grid).isEnabled = helper.state.isEnabled

            val buttonContainer = holder.itemView.findViewById<ViewGroup>(R.id.new_hp_button)
            Utils.setButton(buttonContainer, helper.state, false)

            // Pads the number to three digits: 7 becomes "007" and 42 becomes "042". Numbers of
            // 1000 or more print in full.
            holder.itemView.findViewById<TextView>(R.id.sudoku_info).text = getString(
                R.string.games_sudoku_item_info,
                String.format("%03d", helper.number)
            )
            holder.itemView.findViewById<TextView>(R.id.sudoku_info).isEnabled = helper.state.isEnabled

            // The listener is replaced on every bind, so a recycled row always acts on its current
            // helper. RESUME and PLAY open the same grid, and any other state ignores the tap.
            holder.itemView.findViewById<View>(R.id.sudoku_clickable).setOnClickListener {
                when (helper.state) {
                    HPButtonState.SUBSCRIBE -> ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "games_list", "sudoku")
                    HPButtonState.RESUME -> ActivityHelper.openSudoku(lifecycleActivity, helper.difficultyId, helper.number, "GameHP")
                    HPButtonState.PLAY -> ActivityHelper.openSudoku(lifecycleActivity, helper.difficultyId, helper.number, "GameHP")
                    else -> {
                        // Do nothing
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
    }

    companion object {
        private const val ARGUMENT_DIFFICULTY_ID = "difficulty_id"

        /**
         * Stores the id in the fragment arguments under ARGUMENT_DIFFICULTY_ID, the key that
         * restoreState reads.
         */
        fun newInstance(difficultyId: String): SudokuListFragment {
            val fragment = SudokuListFragment()
            val bundle = Bundle()
            bundle.putString(ARGUMENT_DIFFICULTY_ID, difficultyId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
