/*
 * On each consent emission, works out whether an update is needed, saves that flag on the consent
 * provider and passes it to the callback; flow errors go to onError.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

internal suspend fun AppConsentCommon.observeConsentForUpdate(
    onError: (Throwable) -> Unit,
    currentGvlVersion: Int,
    currentCmpHash: String,
    callback: (Boolean) -> Unit
) {
    getConsent()
        .catch { onError(it) }
        .collect {
            // An update is needed unless both the vendor list version and the CMP hash match
            val needToUpdate =
                mConfigurationProvider.helloReply
                    ?.vendorList
                    ?.gvlVersion
                    ?.takeIf { version -> version == currentGvlVersion } == null
                    || mConfigurationProvider.helloReply?.cmpHash != currentCmpHash
            // A null hello reply or vendor list makes the version chain null, so the flag is true;
            // for example, gvlVersion 12 against current 13 also gives true.
            mConsentProvider.needToUpdate = needToUpdate
            callback(needToUpdate)
        }
}
