package com.fenmelio.appconsent.core.model.api.proto

import com.fenmelio.appconsent.core.model.RemoteTheme
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The app's settings on the consent server, as the hello call returns them.
 */
@Serializable
data class Configuration(
    @ProtoNumber(1)
    val theme: RemoteTheme? = null
)
