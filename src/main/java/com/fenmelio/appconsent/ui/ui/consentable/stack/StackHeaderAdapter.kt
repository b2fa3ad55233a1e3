/*
 * Shows one header row for a stack of consentables: the stack's description in the device
 * language, and a switch whose state sums up the consent statuses of all the stack's consentables.
 * setStack stores the stack and asks for a full rebind. onBindViewHolder draws nothing until a
 * stack has been set. Switch changes go unchanged to the StackHeaderListener passed in at
 * construction.
 */
package com.fenmelio.appconsent.ui.ui.consentable.stack

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Stack
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.listener.SwitchViewListener
import com.fenmelio.appconsent.ui.view.SwitchView

import java.util.Locale

class StackHeaderAdapter(
    private val listener: StackHeaderListener
) : RecyclerView.Adapter<StackHeaderAdapter.StackHeaderViewHolder>() {

    class StackHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var stack: Stack? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StackHeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stack_header, parent, false)
        return StackHeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: StackHeaderViewHolder, position: Int) {
        // Before setStack is called, the single row is still counted but stays unbound.
        val stack = stack ?: return
        val language = Locale.getDefault().language
        holder.itemView.apply {
            // Falls back to the first stored translation when the device language has none. The
            // text is null if the map is empty.
            findViewById<AppCompatTextView>(R.id.text_header_description).text =
                stack.description[language] ?: stack.description.values.firstOrNull()
            // PENDING wins over everything else. Otherwise a uniform ALLOWED or DISALLOWED is
            // used, and any other mix gives MIXED; for example [ALLOWED, DISALLOWED] gives MIXED.
            // An empty list gives ALLOWED, because all() is true on an empty list.
            val status = when {
                stack.consentables.map { it.status }.any { it == ConsentStatus.PENDING } -> {
                    ConsentStatus.PENDING
                }
                stack.consentables.map { it.status }.all { it == ConsentStatus.ALLOWED } -> {
                    ConsentStatus.ALLOWED
                }
                stack.consentables.map { it.status }.all { it == ConsentStatus.DISALLOWED } -> {
                    ConsentStatus.DISALLOWED
                }
                else -> {
                    ConsentStatus.MIXED
                }
            }
            findViewById<SwitchView>(R.id.switch_stack_header).apply {
                setStatus(status, false)
                // Each bind sets a new listener on the switch, replacing the one from the previous
                // bind.
                setSwitchListener(object : SwitchViewListener {
                    override fun onSwitchChanged(newStatus: ConsentStatus) {
                        listener.onSwitchChanged(newStatus)
                    }
                })
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.item_stack_header
    }

    fun setStack(stack: Stack) {
        this.stack = stack
        notifyDataSetChanged()
    }

    /**
     * Always exactly one row, whether or not a stack is set.
     */
    override fun getItemCount(): Int = 1

    interface StackHeaderListener {
        fun onSwitchChanged(newStatus: ConsentStatus)
    }
}
