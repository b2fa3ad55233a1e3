/*
 * Protobuf message model pairing the app key, uuid, language, agent and source with fixed field
 * tags.
 */
package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Source defaults to an empty string, so callers may leave it out.
 */
@Serializable
internal data class HelloRequest(
    @ProtoNumber(1)
    @SerialName("app_key")
    val appKey: String,

    @ProtoNumber(2)
    val uuid: String,

    @ProtoNumber(3)
    val language: String,

    @ProtoNumber(90)
    val agent: String,

    @ProtoNumber(91)
    val source: String = ""
)
