package com.fenmelio.appconsent.core.model.api

import kotlinx.serialization.Serializable

/**
 * Field names are the serialized keys, so renaming one changes what is written.
 */
@Serializable
data class PackageInstalled(val packageName: String, val firstInstallTime: Long)
