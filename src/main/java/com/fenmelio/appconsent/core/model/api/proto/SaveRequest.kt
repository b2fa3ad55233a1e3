package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf encodes fields by ProtoNumber, not name, so these numbers must stay stable; source defaults
 * to empty.
 */
@Serializable
internal data class SaveRequest(
    @SerialName("app_key")
    @ProtoNumber(1)
    val appKey: String,
    @ProtoNumber(2)
    val uuid: String,
    @ProtoNumber(3)
    val consent: ApiConsent,
    @ProtoNumber(90)
    val agent: String,
    @ProtoNumber(91)
    val source: String = "",
)
