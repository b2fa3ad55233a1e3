/*
 * Turns the reducer State into the ApiConsent protobuf message used for saving consent.
 * Consentables and vendors are filtered by type and status into id lists. App version, user id,
 * CMP hash and external ids are read from providers at the moment mapFrom runs, so the message
 * reflects provider state at that time.
 */
package com.fenmelio.appconsent.core.model.mapper

import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.api.proto.ApiConsent
import com.fenmelio.appconsent.core.model.api.proto.ConsentableType
import com.fenmelio.appconsent.core.model.reducer.State
import com.fenmelio.appconsent.core.provider.ConfigurationProvider
import com.fenmelio.appconsent.core.provider.ConsentProvider
import com.fenmelio.appconsent.core.provider.ResourceProvider
import com.fenmelio.appconsent.core.provider.UserProvider

internal class ApiConsentMapper(
    private val mConsentProvider: ConsentProvider,
    private val mConfigurationProvider: ConfigurationProvider,
    private val mUserProvider: UserProvider
) : Mapper<State, ApiConsent> {

    override fun mapFrom(from: State): ApiConsent = ApiConsent(
        tcString = from.consentString.orEmpty(),
        allowedPurposeConsents = from
            .consents
            .consentables
            .filter {
                // Purposes and special features go into one shared id list, and consentables of
                // any other type are left out of both purpose lists.
                it.type == ConsentableType.PURPOSE.value || it.type == ConsentableType.SPECIAL_FEATURE.value
            }
            .filter {
                it.status == ConsentStatus.ALLOWED.value
            }
            .map {
                it.id
            },
        allowedPurposeLiConsents = from
            .consents
            .consentables
            .filter {
                it.type == ConsentableType.PURPOSE.value || it.type == ConsentableType.SPECIAL_FEATURE.value
            }
            .filter {
                // This list checks legintStatus instead of status, so one id can appear here and
                // not in allowedPurposeConsents, or the reverse.
                it.legintStatus == ConsentStatus.ALLOWED.value
            }
            .map {
                it.id
            },
        allowedVendorConsents = from
            .consents
            .vendors
            .filter {
                // Vendors have no type filter, so every vendor whose status is allowed adds its
                // id.
                it.status == ConsentStatus.ALLOWED.value
            }
            .map {
                it.id
            },
        allowedVendorLiConsents = from
            .consents
            .vendors
            .filter {
                it.legintStatus == ConsentStatus.ALLOWED.value
            }
            .map {
                it.id
            },
        appVersion = ResourceProvider.versionCode,
        clientAppUserId = mUserProvider.userId,
        // 0: every consentable allowed, 1: every consentable refused, 2: mixed
        consentType = when {
            // all() returns true on an empty list, so a state with no consentables yields 0.
            // Because this check runs first, 0 also wins over 1 in that case.
            from.consents.consentables.all { it.status == ConsentStatus.ALLOWED.value } -> 0
            from.consents.consentables.all { it.status == ConsentStatus.DISALLOWED.value } -> 1
            else -> 2
        },
        cmpHash = mConfigurationProvider.helloReply?.cmpHash.orEmpty(),
        cmpHashVersion = mConfigurationProvider.helloReply?.cmpHashVersion ?: 0,
        externalIds = mConsentProvider.externalIds,
    )
}
