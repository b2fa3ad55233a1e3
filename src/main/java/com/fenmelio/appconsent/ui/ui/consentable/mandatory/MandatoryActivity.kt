package com.fenmelio.appconsent.ui.ui.consentable.mandatory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableAdapter
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableListActivity
import com.fenmelio.appconsent.ui.ui.consentable.toRow

/**
 * The special purposes or the features, which need no choice: their headers, then each of them.
 */
internal class MandatoryActivity : ConsentableListActivity() {
    companion object {
        private const val EXTRA_TYPE = "type"

        /**
         * The type travels as its enum name and is read back with valueOf.
         */
        fun getStartIntent(context: Context, type: ConsentableType) =
            Intent(context, MandatoryActivity::class.java).putExtra(EXTRA_TYPE, type.name)
    }

    /**
     * Without the extra, !! throws; an unknown name makes valueOf throw.
     */
    private val type by lazy { ConsentableType.valueOf(intent.getStringExtra(EXTRA_TYPE)!!) }
    private val consentables = ConsentableAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both headers come from one MandatoryAdapter built for this type, and they sit above the
        // rows.
        val headers = MandatoryAdapter(type)
        findViewById<RecyclerView>(R.id.recycler_view).adapter =
            ConcatAdapter(headers.DescriptionHeaderAdapter(), headers.ConsentableMandatoryHeaderAdapter(), consentables)
        showChoices()
    }

    override fun showChoices() {
        // For special purposes and features, toRow gives no switch, so these rows only open the
        // detail.
        consentables.rows = appConsentCore.getConsentablesInCache().filter { it.type == type }.map { it.toRow(this) }
    }
}
