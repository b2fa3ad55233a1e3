package com.fenmelio.appconsent.ui.ui.consentable.stack

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableAdapter
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableListActivity
import com.fenmelio.appconsent.ui.ui.consentable.toRow
import kotlinx.coroutines.flow.first

/**
 * A stack: its description and switch, which sets all its consentables, then each of them.
 */
internal class StackActivity : ConsentableListActivity(), StackHeaderAdapter.StackHeaderListener {
    companion object {
        fun getStartIntent(context: Context, stackId: Int) = Intent(context, StackActivity::class.java).putExtra(EXTRA_ID, stackId)
    }

    /**
     * Without the extra, the id is 0.
     */
    private val stackId by lazy { intent.getIntExtra(EXTRA_ID, 0) }
    private val header = StackHeaderAdapter(this)
    private val consentables = ConsentableAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = ConcatAdapter(header, consentables)
        showChoices()
    }

    override fun showChoices() {
        // first throws when the cached consent has no stack with this id.
        val stack = appConsentCore.getConsentInCache().stacks.first { it.id == stackId }
        header.setStack(stack)
        consentables.rows = stack.consentables.map { it.toRow(this) }
    }

    /**
     * The header switch sets the whole stack; then the header and the rows are rebuilt so each
     * consentable shows its new status.
     */
    override fun onSwitchChanged(newStatus: ConsentStatus) = launch {
        appConsentCore.setStackStatus(stackId, newStatus).first()
        showChoices()
    }
}
