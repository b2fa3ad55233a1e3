/*
 * Internal callback reporting a vendor's new status together with an adapter position.
 */
package com.fenmelio.appconsent.ui.listener

import com.fenmelio.appconsent.core.model.ConsentStatus

internal interface VendorListener {
    fun vendorStatusChanged(adapterPosition: Int, vendorId: Int, newStatus: ConsentStatus)
}
