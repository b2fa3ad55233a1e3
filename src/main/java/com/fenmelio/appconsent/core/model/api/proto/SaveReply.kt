package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoId

/**
 * The error field is non-nullable, so decoding fails without field 1.
 */
@Serializable
data class SaveReply(
    @ProtoId(1)
    val error: ErrorResponse
)
