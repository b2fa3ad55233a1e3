/*
 * Protobuf reply model whose only field, tag 1, holds an ErrorResponse.
 */
package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class SaveReply(
    @ProtoNumber(1)
    val error: ErrorResponse
)
