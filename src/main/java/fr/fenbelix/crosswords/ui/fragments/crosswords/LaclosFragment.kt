/*
 * Builds a page with one horizontal row of grids for each family in Commons.sData. setupGrids
 * rebuilds the rows on every onStart, and then a screen stat is logged. Each row has its own
 * GridAdapter, which keeps up to five grids whose status is not 2 and adds a trailing "more" cell.
 * Tapping that cell logs an action stat and stacks a FamilyListFragment for the row's family on
 * top of this screen. The fragment keeps no state, so its save, restore and argument hooks are
 * empty.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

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
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.Utils

class LaclosFragment : BaseFragment() {

    companion object {
        fun newInstance(): LaclosFragment {
            return LaclosFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_laclos, container, false)
        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Rows are rebuilt on every start, so changes to Commons.sData or to grid status show
        // after returning to this screen.
        setupGrids()
        sendStat()
    }

    /**
     * Send the STAT
     */
    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("gameLabel", "All")
        bundle.putString("gameType", "laclos_grid")
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    /**
     * Build the views displaying Grids
     */
    private fun setupGrids() {
        val inflater = LayoutInflater.from(lifecycleActivity)
        // Nothing is built when the view is null. Existing rows are removed first, so repeated
        // starts do not stack duplicate rows.
        view?.findViewById<ViewGroup>(R.id.crossword_hp_items)?.let {
            container ->
            container.removeAllViews()

            for (family in Commons.sData) {
                val view = inflater.inflate(R.layout.view_home_page_item, container, false)
                // The header is formatted from the family name, width and height, for example a
                // name with 9 and 11.
                val headerText = getString(R.string.crossword_laclos_family_info, family.name, family.width, family.height)
                view.findViewById<TextView>(R.id.crossword_hp_header).text = headerText
                view.findViewById<RecyclerView>(R.id.crossword_hp_recycler).layoutManager = LinearLayoutManager(lifecycleActivity, RecyclerView.HORIZONTAL, false)
                // Each family gets its own adapter, which copies and filters the family's
                // crosswords at construction.
                view.findViewById<RecyclerView>(R.id.crossword_hp_recycler).adapter = GridAdapter(family.id, family.crosswords)
                container.addView(view)
            }
        }
    }

    override fun saveState(outState: Bundle?) {

    }

    override fun restoreState(savedInstanceState: Bundle?) {

    }

    override fun populateArguments(savedInstanceState: Bundle?) {

    }

    /**
     * RecyclerView Adapter used to display Grids
     */
    inner class GridAdapter(val familyId : Int, crosswords: ArrayList<CrosswordSimple>) : RecyclerView.Adapter<GridAdapter.ViewHolder>() {

        /**
         * View types: 0 is a grid cell and 1 is the trailing "more" cell.
         */
        private var STANDARD_ITEM = 0
        private val MORE_ITEM = 1
        private val DISPLAYED_ITEMS = 5

        private val items: ArrayList<CrosswordSimple> = ArrayList()

        inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        }

        init {
            // Keep at most DISPLAYED_ITEMS grids that are not programmed;
            // a last extra item always gives access to all of them
            items.clear()
            for (item in crosswords) {
                if (item.status != 2) {
                    items.add(item)
                }
                // The check runs after each add, so the loop stops at the fifth kept grid.
                // Statuses [2,0,0,2,0,0,0,0] keep indexes 1, 2, 4, 5 and 6.
                if (items.size >= DISPLAYED_ITEMS)
                    break
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val layoutId = when (viewType) {
                STANDARD_ITEM -> R.layout.view_single_grid_layout
                MORE_ITEM -> R.layout.view_more_grid_layout
                else -> 0
            }

            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(layoutId, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // The type comes from position, so the last position always takes the "more" branch,
            // even though items has no entry there.
            when (getItemViewType(position)) {
                STANDARD_ITEM -> {
                    val item = items[position]
                    // A grid counts as locked only when it is restricted and the user is not
                    // premium.
                    val restricted = item.isRestricted && !Utils.isPremium()

                    holder.itemView.findViewById<ImageView>(R.id.crosswords_grid_gfx).setImageResource(
                            if (restricted) Utils.getGridGfxId(item, false)
                            else Utils.getGridGfxId(item, true))

                    // Every branch sets the icon visibility explicitly, because recycled holders
                    // still carry the state of their previous grid.
                    holder.itemView.findViewById<View>(R.id.crosswords_grid_info).isEnabled = !restricted
                    if (restricted) {
                        holder.itemView.findViewById<ImageView>(R.id.crossword_grid_icon_gfx).visibility = View.VISIBLE
                        holder.itemView.findViewById<ImageView>(R.id.crossword_grid_icon_gfx).setImageResource(R.drawable.crossword_hp_grid_lock)
                    } else {
                        // Status 0 hides the icon. Any other status shows the ongoing icon.
                        if (item.status == 0)
                            holder.itemView.findViewById<ImageView>(R.id.crossword_grid_icon_gfx).visibility = View.GONE
                        else {
                            holder.itemView.findViewById<ImageView>(R.id.crossword_grid_icon_gfx).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.crossword_grid_icon_gfx).setImageResource(R.drawable.crossword_hp_gfx_ongoing_small)
                        }
                    }

                    holder.itemView.findViewById<TextView>(R.id.crosswords_grid_info).text = getString(R.string.crossword_hp_grid_info, item.number)

                    // The type is derived from the item's own familyId. The cast assumes the
                    // hosting activity is MainActivity.
                    holder.itemView.findViewById<View>(R.id.crosswords_grid_clickable).setOnClickListener { (lifecycleActivity as MainActivity).crosswordPressed(item, DownloadableCrossword.getTypeBasingOnFamilyId(item.familyId), "GameHP") }
                }
                MORE_ITEM -> {
                    holder.itemView.findViewById<View>(R.id.crosswords_grid_clickable).setOnClickListener {
                        /**
                         * Send STAT
                         */
                        var familyName : String? = null
                        // The family name is looked up at click time and stays null if no family
                        // id matches.
                        for (family in Commons.sData) {
                            if (family.id == familyId) {
                                familyName = family.name
                                break
                            }
                        }
                        val bundle = Bundle()
                        bundle.putString("gameLabel", familyName)
                        bundle.putString("gameType", "laclos_grid")
                        Stats.logActionEvent(context, "ClickMoreGameButton", bundle)

                        // The list is added over this fragment and put on the back stack, so the
                        // back button returns here and onStart then rebuilds the rows.
                        lifecycleActivity?.supportFragmentManager?.beginTransaction()?.add(
                                R.id.container,
                                FamilyListFragment.newInstance(familyId), null)?.addToBackStack(null)?.commit()
                    }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // With no kept grids, position 0 is the only cell and it is the "more" cell.
            return if (position == itemCount - 1) MORE_ITEM else STANDARD_ITEM
        }

        /**
         * The extra slot is the "more" cell.
         */
        override fun getItemCount(): Int = items.size + 1
    }

}
