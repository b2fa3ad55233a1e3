/*
 * Shows every grid of one family as a vertical list. The family id is read from the "family_id"
 * key of a bundle, the same key newInstance writes into the arguments. getItems rebuilds the
 * shared items list, familyName and size from one of two sources. onActivityCreated sets the
 * header and attaches ItemsAdapter. Each onStart reloads items, notifies the adapter and logs a
 * screen stat, and the adapter reads items directly.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.Utils

class FamilyListFragment : BaseFragment() {

    /**
     * Items displayed in the RecyclerView
     */
    private val items: ArrayList<CrosswordSimple> = ArrayList()

    /**
     * Grid Family Name
     */
    private var familyName: String = ""

    /**
     * Optional family size (String format)
     */
    private var size: String = ""

    /**
     * Grid Family ID
     */
    private var familyId: Int = 0

    /**
     * RecyclerView Adapter used to display Grids
     */
    private var adapter: ItemsAdapter? = null

    companion object {
        /**
         * The id is stored under "family_id", the key that saveState and restoreState also use, so
         * one key covers both arguments and saved state.
         */
        fun newInstance(familyId: Int): FamilyListFragment {
            val newFragment = FamilyListFragment()
            val args = Bundle().apply {
                putInt("family_id", familyId)
            }
            newFragment.arguments = args
            return newFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_family_list, container, false)
        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // getItems runs before the header is set because it is what fills familyName.
        getItems()

        view?.findViewById<TextView>(R.id.crossword_hp_header)?.text = familyName

        view?.findViewById<RecyclerView>(R.id.crossword_hp_recycler)?.layoutManager = LinearLayoutManager(lifecycleActivity)
        adapter = ItemsAdapter()
        view?.findViewById<RecyclerView>(R.id.crossword_hp_recycler)?.adapter = adapter
    }

    override fun onStart() {
        super.onStart()

        // Items are loaded again here, and also on the first start right after onActivityCreated.
        // Each source clears the list before adding, so repeated loads do not duplicate rows.
        getItems()

        adapter?.notifyDataSetChanged()

        sendStat()
    }

    /**
     * Get the Grids to display basing on Family ID
     */
    private fun getItems() {
        // A null result sends the lookup to Commons.sData. If data is null instead, nothing
        // changes and the previous items, name and size stay.
        val crossword = DownloadableCrossword.get(DownloadableCrossword.getTypeBasingOnFamilyId(familyId))
        if (crossword != null) {
            crossword.data?.let {
                data ->
                familyName = getString(crossword.headerTitle)
                // Grids dated in the future are hidden. Grids with a null publicationDate are
                // skipped entirely.
                val now = System.currentTimeMillis()
                this.items.clear()
                for (item in data.crosswords) {
                    item.publicationDate?.let {
                        publicationDate ->
                        if (publicationDate < now
                            && item.status != 2) {
                            this.items.add(item)
                        }
                    }
                }
                // The sort puts the newest first. For example, dates 10, 30 and 20 become 30, 20,
                // 10.
                if (this.items.size > 1) {
                    this.items.sortByDescending { it.publicationDate }
                }
            }
        } else {
            // Only this branch sets size, so downloadable families show an empty size string. If
            // no family id matches, every field keeps its previous value.
            for (family in Commons.sData) {
                if (family.id == familyId) {
                    familyName = family.name
                    size = "${family.width}x${family.height}"
                    this.items.clear()
                    for (item in family.crosswords) {
                        // The limit counts kept grids, not scanned ones. With a limit of 3 and
                        // statuses [0,2,1,0,1], indexes 0, 2 and 3 are kept, and the loop breaks
                        // at index 4.
                        if (this.items.size < Commons.configuration.laclosDisplayLimit) {
                            if (item.status != 2) {
                                this.items.add(item)
                            }
                        } else
                            break
                    }
                }
            }
        }
    }

    /**
     * Send the STAT
     */
    private fun sendStat() {
        val bundle = Bundle()
        // This uses the same lookup as getItems, so the stat labels follow the source that filled
        // the list.
        DownloadableCrossword.get(DownloadableCrossword.getTypeBasingOnFamilyId(familyId))?.let {
            bundle.putString("gameLabel", "All")
            bundle.putString("gameType", it.statName)
        } ?: run {
            bundle.putString("gameLabel", familyName)
            bundle.putString("gameType", "laclos_grid")
        }
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    /**
     * RecyclerView Adapter used to display Grids
     */
    inner class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

        inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.view_crossword_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // size is passed through unchanged and is empty for downloadable families.
            Utils.handleSingleCrosswordItem(lifecycleActivity,  holder.itemView,
                    items[position], "GameHP", size)
        }

        /**
         * The count reads the fragment's list, so a reload becomes visible only after
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = items.size
    }

    override fun saveState(outState: Bundle?) {
        outState?.putInt("family_id", familyId)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // A missing bundle or key gives 0.
        familyId = savedInstanceState?.getInt("family_id", 0) ?: 0
    }

    override fun populateArguments(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
    }
}
