/*
 * Lists the decoder categories, each with a solved/total count and a play, subscribe or ended
 * button. Categories are read from the database once, when the activity is created. Each start
 * then reloads every category's solved count from shared preferences, logs a screen event and
 * redraws the list, so progress made in a game shows on return. The adapter reads the same items
 * list that the fragment fills and updates.
 */
package fr.fenbelix.crosswords.ui.fragments.decodeur

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.data.model.decodeur.Category
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.fragments.lifecycleActivity
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class DecodeurMenuFragment : Fragment() {

    /**
     * Backing list for the adapter. It is filled in onActivityCreated and its entries are changed
     * in place by updateState, so the adapter has to be notified after each change.
     */
    private val items: MutableList<Category> = ArrayList()
    private var adapter: ItemsAdapter? = null
    /**
     * Only wires the back and rules buttons; the list is set up later in onActivityCreated, once
     * the activity exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_decodeur_menu, container, false)
        view.findViewById<View>(R.id.crossword_hp_back).setOnClickListener { v: View? -> lifecycleActivity?.onBackPressed() }
        view.findViewById<View>(R.id.decodeur_rules).setOnClickListener { v: View? -> showRules() }
        return view
    }

    private fun showRules() {
        (lifecycleActivity as MainActivity).showRules(R.id.decodeur_rules)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Clearing first keeps a repeated call from adding the same categories twice.
        items.clear()
        items.addAll(DecodeurDatabaseHelper.getCategories(requireContext()))
        view?.findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager = LinearLayoutManager(lifecycleActivity)
        // The adapter is created here, which runs before onStart, so the notify in onStart reaches
        // it.
        adapter = ItemsAdapter()
        view?.findViewById<RecyclerView>(R.id.recyclerview)?.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // updateState only changes fields on the existing items, so notifyDataSetChanged must
        // follow to redraw the counts and buttons.
        updateState()
        sendStat()
        adapter?.notifyDataSetChanged()
    }

    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("gameLabel", "All")
        bundle.putString("gameType", "decodeur")
        Stats.logScreenEvent(context, "GameHPView", bundle)
    }

    /**
     * Solved counts are stored per category, keyed by the category id as a string. A missing key
     * or an unavailable activity gives 0.
     */
    private fun updateState() {
        val preferences = lifecycleActivity?.getSharedPreferences(
            "fr.fenbelix.crosswords.prefs_decodeur_solved_quotes",
            Context.MODE_PRIVATE
        )
        for (category in items) {
            category.solvedItems = preferences?.getInt(category.id.toString(), 0) ?: 0
        }
    }

    inner class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_decodeur_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = items[position]
            // Non-premium users can only solve the first 10 items of a category
            val state = if (category.solvedItems < category.totalItems) {
                if (category.solvedItems >= 10 && !Utils.isPremium()) HPButtonState.SUBSCRIBE else HPButtonState.PLAY
            } else {
                HPButtonState.ENDED
            }
            Utils.setButton(holder.itemView.findViewById(R.id.new_hp_button), state, false)
            (holder.itemView.findViewById<View>(R.id.decodeur_name) as TextView).text = category.name
            (holder.itemView.findViewById<View>(R.id.decodeur_info) as TextView).text =
                category.solvedItems.toString() + "/" + category.totalItems
            // The click uses the state computed at bind time. ENDED falls to the empty branch, so
            // tapping a finished category does nothing.
            holder.itemView.findViewById<View>(R.id.decodeur_clickable).setOnClickListener { v: View? ->
                when (state) {
                    HPButtonState.PLAY -> ActivityHelper.openDecodeur(
                        lifecycleActivity,
                        category.id,
                        category.name,
                        category.solvedItems + 1,
                        category.totalItems
                    )
                    HPButtonState.SUBSCRIBE -> ActivityHelper.openPremiumSubscribeActivity(
                        lifecycleActivity,
                        "games_list",
                        "decodeur"
                    )
                    else -> {}
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Holds only the item view; every child lookup is done in onBindViewHolder on each bind.
         */
        inner class ViewHolder(private val view: View) :
            RecyclerView.ViewHolder(
                view
            )
    }

    companion object {
        fun newInstance(): DecodeurMenuFragment {
            return DecodeurMenuFragment()
        }
    }
}
