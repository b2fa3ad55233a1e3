package com.fenmelio.appconsent.core.model.mapper

import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Vendor
import com.fenmelio.appconsent.core.model.reducer.State
import com.fenmelio.appconsent.core.model.reducer.VendorReducer

class VendorMapper : Mapper<State?, List<Vendor>> {

    /**
     * Taken alone, a vendor counts as a leg vendor when it uses any consentable by legitimate
     * interest.
     */
    override fun mapFrom(from: State?): List<Vendor> =
        from?.consents?.vendors.orEmpty().map { map(it, it.legintConsentables.isNotEmpty()) }

    /**
     * isLegVendor is the caller's choice; status codes outside the enum become UNDEFINED.
     */
    fun map(vendor: VendorReducer, isLegVendor: Boolean) = Vendor(
        vendor.id, vendor.iabId, vendor.name, vendor.policyUrl,
        ConsentStatus.getConsentStatus(vendor.status), ConsentStatus.getConsentStatus(vendor.legintStatus), isLegVendor
    )
}
