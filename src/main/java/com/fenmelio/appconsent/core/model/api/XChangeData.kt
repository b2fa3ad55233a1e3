package com.fenmelio.appconsent.core.model.api

import kotlinx.serialization.Serializable

/**
 * The user data shipped through xChange: the host's user data (gender as its GenderType code) and
 * the device's language and model.
 */
@Serializable
data class XChangeData(
    val gender: Int? = null,
    val birthYear: Int? = null,
    val language: String? = null,
    val device: String? = null
)
