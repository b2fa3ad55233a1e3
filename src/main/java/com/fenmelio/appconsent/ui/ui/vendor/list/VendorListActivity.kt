package com.fenmelio.appconsent.ui.ui.vendor.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.listener.SwitchViewListener
import com.fenmelio.appconsent.ui.model.Response
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableAdapter
import com.fenmelio.appconsent.ui.ui.consentable.detail.HeaderAdapter
import com.fenmelio.appconsent.ui.view.RejectButtonView
import kotlinx.coroutines.flow.first

/**
 * A consentable's detail: its description, its switch, the objection to its legitimate interest,
 * then its partners, each with a switch. Without a consentable: every partner.
 */
internal class VendorListActivity : AppConsentActivity(R.layout.activity_consent_list), SwitchViewListener,
    RejectButtonView.RejectButtonListener {
    companion object {
        /**
         * An id of -1 means no consentable, and the screen then lists every partner without
         * headers.
         */
        fun getStartIntent(context: Context, consentableId: Int = -1) =
            Intent(context, VendorListActivity::class.java).putExtra(EXTRA_ID, consentableId)
    }

    private val consentableId by lazy { intent.getIntExtra(EXTRA_ID, -1) }
    private val vendors = ConsentableAdapter()
    private var legIntHeader: HeaderAdapter.VendorLITHeaderAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // With no consentable, the list shows at once and no view model or headers are made.
        if (consentableId == -1) {
            recyclerView.adapter = vendors
            showVendors()
            return
        }
        // The headers need the consentable from the view model, so the rows appear only once it
        // loads successfully.
        ViewModelProvider(this, UIInjector.provideViewModelFactory()).get(VendorListViewModel::class.java)
            .getConsentable(consentableId).observe(this) {
                if (it is Response.Success) {
                    val headers = HeaderAdapter(it.data!!)
                    legIntHeader = headers.VendorLITHeaderAdapter(this)
                    recyclerView.adapter = ConcatAdapter(headers.DescriptionHeaderAdapter(), headers.VendorHeaderAdapter(this),
                        legIntHeader, vendors)
                    showVendors()
                }
                if (it is Response.Error) finish()
            }
    }

    private fun showVendors() {
        val list = if (consentableId == -1) appConsentCore.getVendors()
        else appConsentCore.getConsentInCache().consentables.first { it.id == consentableId }.vendors
        vendors.rows = list.map { vendor ->
            ConsentableAdapter.Row(vendor.name, vendor.status, {
                // Rows are rebuilt after each vendor change so the switches match the cache.
                launch { appConsentCore.setVendorStatus(vendor.id, it).first(); showVendors() }
            })
        }
    }

    /**
     * The header switch changes the consentable itself, and then the vendor rows are rebuilt from
     * the cache.
     */
    override fun onSwitchChanged(newStatus: ConsentStatus) = launch {
        appConsentCore.setConsentableStatus(consentableId, newStatus).first()
        showVendors()
    }

    override fun onClick(isRejected: Boolean) = launch {
        // An objection gives DISALLOWED and its withdrawal gives ALLOWED.
        val status = if (isRejected) ConsentStatus.DISALLOWED else ConsentStatus.ALLOWED
        appConsentCore.setConsentableStatus(consentableId, status, true).first()
        // The header gets the status only after the core has applied it.
        legIntHeader?.submitStatus(status)
    }
}
