package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoId

/**
 * Code 0 means no error.
 */
@Serializable
data class ErrorResponse(
    @ProtoId(1)
    val code: Int = 0,
    @ProtoId(2)
    val message: String = ""
)
