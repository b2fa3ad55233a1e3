package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoId

/**
 * Protobuf field numbers are the wire contract; renumbering breaks decoding. Only source has a
 * default, so the other fields are required when constructing it.
 */
@Serializable
internal data class HelloRequest(
    @ProtoId(1)
    @SerialName("app_key")
    val appKey: String,

    @ProtoId(2)
    val uuid: String,

    @ProtoId(3)
    val language: String,

    @ProtoId(90)
    val agent: String,

    @ProtoId(91)
    val source: String = ""
)
