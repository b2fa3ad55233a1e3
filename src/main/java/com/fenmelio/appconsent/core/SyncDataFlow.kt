/*
 * Saves consents for appKey only when the provider says a sync is needed, sending upstream
 * failures to error and calling success once per emitted value.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow

internal suspend fun AppConsentCommon.syncDataFlow(
    error: (Throwable) -> Unit,
    success: () -> Unit
) {
    (if (mConsentProvider.isSyncNeeded) {
        mConsentRepository.saveConsents(appKey)
    } else {
        // An empty flow completes at once, so neither callback runs.
        emptyFlow<Boolean>()
    }).catch { throwable ->
        error(throwable)
    }.collect {
        success()
    }
}
