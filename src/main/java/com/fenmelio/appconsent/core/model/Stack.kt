package com.fenmelio.appconsent.core.model

import kotlinx.serialization.Serializable

/**
 * A group of consentables decided on together; texts are keyed by language code.
 */
@Serializable
data class Stack(
    val id: Int,
    val name: Map<String, String>,
    val description: Map<String, String>,
    val consentables: List<Consentable>,
    val status: ConsentStatus,
    val legintStatus: ConsentStatus
)
