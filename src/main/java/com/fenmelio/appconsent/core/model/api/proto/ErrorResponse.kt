package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Code 0 means no error.
 */
@Serializable
data class ErrorResponse(
    @ProtoNumber(1)
    val code: Int = 0,
    @ProtoNumber(2)
    val message: String = ""
)
