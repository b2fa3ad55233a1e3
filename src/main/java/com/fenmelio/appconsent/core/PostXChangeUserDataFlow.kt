/*
 * Posts the exchange user data, which may be null, through common and passes each emitted status
 * to callback. An upstream failure goes to onError instead and ends the flow.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.api.XChangeUserData
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

@Suppress("MaxLineLength")
@OptIn(ExperimentalCoroutinesApi::class)
internal class PostXChangeUserDataFlow(
    private val common: AppConsentCommon,
    private val xChangeData: XChangeUserData?,
    private val onError: (Throwable) -> Unit,
    private val callback: (Boolean) -> Unit
) {
    /**
     * Suspends until the flow completes. catch sits before collect, so an exception from callback
     * reaches the caller, not onError.
     */
    suspend fun collectPostXChangeUserData() {
        common.postXChangeUserData(xChangeData)
            .catch { e ->
                onError(e)
            }
            .collect { status ->
                callback(status)
            }
    }
}
