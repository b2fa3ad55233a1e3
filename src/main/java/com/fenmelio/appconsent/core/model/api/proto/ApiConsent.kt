package com.fenmelio.appconsent.core.model.api.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoId

/**
 * The consents as the save call sends them.
 */
@Serializable
data class ApiConsent(
    @ProtoId(1)
    val tcString: String,
    @ProtoId(2)
    val allowedPurposeConsents: List<Int>,
    @ProtoId(3)
    val allowedPurposeLiConsents: List<Int>,
    @ProtoId(4)
    val allowedVendorConsents: List<Int>,
    @ProtoId(5)
    val allowedVendorLiConsents: List<Int>,
    @ProtoId(6)
    val appVersion: Int,
    @ProtoId(7)
    val clientAppUserId: String,
    @ProtoId(8)
    val consentType: Int,
    @ProtoId(9)
    val cmpHash: String,
    @ProtoId(10)
    val cmpHashVersion: Int,
    @ProtoId(11)
    val externalIds: Map<String, String>
)
