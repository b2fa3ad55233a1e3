/*
 * Serializable holder for consentables, stacks and vendors; any list absent from decoded input
 * defaults to empty.
 */
package com.fenmelio.appconsent.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Consent(
    val consentables: List<Consentable> = emptyList(),
    val stacks: List<Stack> = emptyList(),
    val vendors: List<Vendor> = emptyList()
)
