package com.fenmelio.appconsent.core.model

import kotlinx.serialization.Serializable

/**
 * A partner; isLegVendor tells that it relies on legitimate interest (for the consentable it is
 * listed under, or for any when listed alone).
 */
@Serializable
data class Vendor(
    val id: Int,
    val iabId: Int,
    val name: String,
    val policyUrl: String?,
    val status: ConsentStatus,
    val legIntStatus: ConsentStatus,
    val isLegVendor: Boolean
)
