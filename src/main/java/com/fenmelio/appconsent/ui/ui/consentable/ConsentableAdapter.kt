package com.fenmelio.appconsent.ui.ui.consentable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.listener.ConsentableListener
import com.fenmelio.appconsent.ui.listener.SwitchViewListener
import com.fenmelio.appconsent.ui.view.SwitchView
import java.util.Locale

/**
 * The rows of the consent lists: a name, the switch of the choice when the user has one, and a
 * tap that opens the detail when there is one.
 */
internal class ConsentableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null status hides the switch; with the default callbacks, a switch change or a tap does
     * nothing.
     */
    class Row(val name: String, val status: ConsentStatus?, val onSwitch: (ConsentStatus) -> Unit = {}, val onClick: () -> Unit = {})

    var rows: List<Row> = emptyList()
        set(value) {
            field = value
            // Each new list redraws every row, because no diff is computed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = rows.size

    /**
     * Every row has the same view type, which is named by its layout.
     */
    override fun getItemViewType(position: Int) = R.layout.item_consentable

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_consentable, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        with(holder.itemView) {
            findViewById<AppCompatTextView>(R.id.text_consentable_name).text = row.name
            findViewById<SwitchView>(R.id.switch_consentable).apply {
                // Rows without a status hide the switch instead of showing a state.
                visibility = if (row.status == null) View.GONE else View.VISIBLE
                row.status?.let { setStatus(it, false) }
                // The listener is set on every bind, so a recycled view calls this row's callback
                // rather than that of the row it last showed.
                setSwitchListener(object : SwitchViewListener {
                    override fun onSwitchChanged(newStatus: ConsentStatus) = row.onSwitch(newStatus)
                })
            }
            setOnClickListener { row.onClick() }
        }
    }
}

// The text in the user's language, else the first one.
internal fun Map<String, String>.inLanguage() = this[Locale.getDefault().language] ?: values.firstOrNull().orEmpty()

// A consentable's row: its switch and a tap go to the listener; special purposes and features have no switch.
internal fun Consentable.toRow(listener: ConsentableListener) = ConsentableAdapter.Row(name.inLanguage(),
    status.takeUnless { type == ConsentableType.SPECIAL_PURPOSE || type == ConsentableType.FEATURE },
    { listener.consentableStatusChanged(id, type, it) }) { listener.seeMore(id, type) }
