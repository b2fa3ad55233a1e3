/*
 * Lists the user's crosswords in two tabs, and each tab shows the crosswords whose status matches
 * its entry in TAB_STATUS. Tapping a tab label sets currentTab and calls setSelected. setSelected
 * marks the tab views as selected, rebuilds items from Commons.sData and every
 * DownloadableCrossword, refreshes the RecyclerView and logs a screen event. ItemsAdapter reads
 * the shared items list and the familySizes map, and onActivityCreated fills that map before
 * onStart first calls setSelected.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

import android.app.Activity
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

class OngoingFragment : BaseFragment() {

    /**
     * Index into LAYOUT_IDS, TEXT_IDS and TAB_STATUS, so those three arrays must keep the same
     * length and order.
     */
    private var currentTab = ONGOING_TAB
    private var recycler: RecyclerView? = null

    private val items = ArrayList<CrosswordSimple>()
    /**
     * Maps a family id to its grid size text; for example, width 13 and height 9 give "13x9".
     */
    private val familySizes = HashMap<Int, String>()

    companion object {

        const val ONGOING_TAB = 0
        const val ENDED_TAB = 1

        val LAYOUT_IDS = intArrayOf(R.id.crosswords_ongoing_layout, R.id.crosswords_ended_layout)
        val TEXT_IDS = intArrayOf(R.id.crosswords_ongoing, R.id.crosswords_ended)
        // Crossword status shown by each tab
        val TAB_STATUS = intArrayOf(1, 2)

        fun newInstance(): OngoingFragment {
            return OngoingFragment()
        }
    }

    inner class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

        inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_crossword_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The label argument depends on the active tab, and a crossword whose familyId is not
            // a key in familySizes gets null as its size text.
            Utils.handleSingleCrosswordItem(lifecycleActivity as Activity, holder.itemView, items[position], if (currentTab == ONGOING_TAB) "MesParties_EnCours" else "MesParties_Terminees", familySizes[items[position].familyId])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_ongoing, container, false)

        // Tapping the tab that is not active switches to it and reloads the list, while tapping
        // the active one only scrolls the list back to the top.
        for (id in TEXT_IDS) {
            view.findViewById<View>(id).setOnClickListener {
                for (i in TEXT_IDS.indices) {
                    if (id == TEXT_IDS[i]) {
                        if (i != currentTab) {
                            currentTab = i
                            setSelected()
                            return@setOnClickListener
                        } else {
                            recycler?.smoothScrollToPosition(0)
                            return@setOnClickListener
                        }
                    }
                }
            }
        }

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        familySizes.clear()
        for (family in Commons.sData) {
            familySizes[family.id] = family.width.toString() + "x" + family.height
        }


        // recycler stays null until here, and the safe calls in setSelected and the click handler
        // skip it while it is null.
        recycler = view?.findViewById(R.id.crosswords_ongoing_recycler)
        recycler?.layoutManager = LinearLayoutManager(lifecycleActivity)
        recycler?.adapter = ItemsAdapter()
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment starts, so the list is rebuilt from current data whenever
        // the screen comes back.
        setSelected()
    }

    private fun setSelected() {
        for (i in LAYOUT_IDS.indices) {
            view?.findViewById<View>(LAYOUT_IDS[i])?.isSelected = i == currentTab

            view?.findViewById<View>(TEXT_IDS[i])?.isSelected = i == currentTab
        }

        // getItems must run before sendStat, because sendStat reports items.size as the game
        // count.
        getItems()
        recycler?.adapter?.notifyDataSetChanged()


        sendStat()
    }

    private fun sendStat() {
        val params = Bundle().apply {
            // Logs the visible text of the active tab label, or null when the view is gone.
            putString("tabDisplayed", view?.let { it.findViewById<TextView>(TEXT_IDS[currentTab])?.text?.toString() })
            putString("gameAmount", items.size.toString())
        }
        Stats.logScreenEvent(context, "MesPartiesHP", params)
    }

    private fun getItems() {
        items.clear()

        for (family in Commons.sData) {
            // Crosswords from the families and from each downloadable type are merged into one
            // list, and a downloadable with null data or null crosswords adds nothing.
            items.addAll(family.crosswords.filter {
                it.status == TAB_STATUS[currentTab]
            })
        }

        for (downloadable in DownloadableCrossword.values()) {
            downloadable.data?.crosswords?.filter { it.status == TAB_STATUS[currentTab] }?.let { items.addAll(it) }
        }

        // Lists with zero or one item need no sorting.
        if (items.size > 1) {
            items.sortWith(OngoingFragmentItemsComparator())
        }
    }

    override fun getTabId(): Int = R.id.bottom_bar_plays

    override fun populateArguments(savedInstanceState: Bundle?) {}

    override fun saveState(outState: Bundle?) {}

    override fun restoreState(savedInstanceState: Bundle?) {}
}
