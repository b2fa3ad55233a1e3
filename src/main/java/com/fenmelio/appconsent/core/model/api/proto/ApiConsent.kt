package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The consents as the save call sends them.
 */
@Serializable
data class ApiConsent(
    @ProtoNumber(1)
    val tcString: String,
    @ProtoNumber(2)
    val allowedPurposeConsents: List<Int>,
    @ProtoNumber(3)
    val allowedPurposeLiConsents: List<Int>,
    @ProtoNumber(4)
    val allowedVendorConsents: List<Int>,
    @ProtoNumber(5)
    val allowedVendorLiConsents: List<Int>,
    @ProtoNumber(6)
    val appVersion: Int,
    @ProtoNumber(7)
    val clientAppUserId: String,
    @ProtoNumber(8)
    val consentType: Int,
    @ProtoNumber(9)
    val cmpHash: String,
    @ProtoNumber(10)
    val cmpHashVersion: Int,
    @ProtoNumber(11)
    val externalIds: Map<String, String>
)
