package com.fenmelio.appconsent.ui.ui.consentable

import androidx.annotation.LayoutRes
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.listener.ConsentableListener
import com.fenmelio.appconsent.ui.ui.vendor.list.VendorListActivity
import kotlinx.coroutines.flow.first

/**
 * A consent screen that lists consentables: a switch sets a consentable's status, a tap opens its
 * detail with its partners.
 */
internal abstract class ConsentableListActivity(@LayoutRes layoutRes: Int = R.layout.activity_consent_list) :
    AppConsentActivity(layoutRes), ConsentableListener {

    // Shows the choices as the core holds them: at first, after each change, and back from a detail.
    abstract fun showChoices()

    /**
     * Coming back from another screen, the cached choices may have changed, so the list is
     * rebuilt.
     */
    override fun onRestart() {
        super.onRestart()
        showChoices()
    }

    override fun consentableStatusChanged(consentableId: Int, type: ConsentableType, newStatus: ConsentStatus) = launch {
        // first() waits for the core to finish the change before the list is redrawn from the
        // cache.
        appConsentCore.setConsentableStatus(consentableId, newStatus).first()
        showChoices()
    }

    /**
     * Only the id is passed on; the type plays no part in opening the detail.
     */
    override fun seeMore(consentableId: Int, type: ConsentableType) =
        startActivity(VendorListActivity.getStartIntent(this, consentableId))
}
