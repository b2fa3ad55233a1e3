package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoId

/**
 * Protobuf encodes fields by ProtoId, not name, so these numbers must stay stable; source defaults
 * to empty.
 */
@Serializable
internal data class SaveRequest(
    @SerialName("app_key")
    @ProtoId(1)
    val appKey: String,
    @ProtoId(2)
    val uuid: String,
    @ProtoId(3)
    val consent: ApiConsent,
    @ProtoId(90)
    val agent: String,
    @ProtoId(91)
    val source: String = "",
)
