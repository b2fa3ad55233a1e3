package com.fenmelio.appconsent.core.model

import kotlinx.serialization.Serializable

/**
 * One translation of a theme text: language code and text.
 */
@Serializable
data class TranslatableText(val language: String, val value: String)
