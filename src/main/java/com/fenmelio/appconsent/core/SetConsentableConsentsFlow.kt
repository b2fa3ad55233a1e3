package com.fenmelio.appconsent.core

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow

@OptIn(FlowPreview::class)
internal suspend fun AppConsentCommon.setConsentableConsentsFlow(
    consents: Map<Long, Boolean>,
    error: (Throwable) -> Unit,
    success: () -> Unit
) {
    // Consents are stored locally first, so a failure here reaches error() before any vendor is
    // marked removed or anything is sent.
    flow {
        mConsentProvider.setConsents(consents) // Save consents into user preferences.

        emit(consents)
    }
        .flatMapConcat {
            // Only refused entries mark their vendor removed; granted ones are left as they are,
            // and an empty map goes straight to the save.
            consents.map {
                if (it.value.not()) {
                    mVendorDao.setRemoved(it.key)
                }
            }

            // success() runs once for each value this flow emits.
            mConsentRepository.saveConsents(appKey)
        }
        .catch { throwable ->
            // When error.
            mLogProvider.e(throwable.stackTrace.joinToString("\n"), throwable)
            error(throwable)
        }
        .collect {
            // When success.
            success()
        }
}
