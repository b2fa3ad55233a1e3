/*
 * Runs core initialisation as one flow chain: the ad id check feeds three step objects in turn
 * through flatMapConcat. Each step is built with this instance, so it can reach common and both
 * callbacks.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOn

@Suppress("MaxLineLength")
@OptIn(ExperimentalCoroutinesApi::class)
internal class InitCoreFlow(
    internal val common: AppConsentCommon,
    internal val onError: (Throwable) -> Unit,
    internal val onSuccess: () -> Unit
) {
    suspend fun collectInitCore() {
        // flowOn moves only the upstream steps to Dispatchers.Default. catch and collect run in
        // the caller's context. catch handles only upstream errors, not ones thrown by the
        // collector.
        common.checkAdId()
            .flatMapConcat(InitCoreReducerStep(this))
            .flatMapConcat(InitCoreSetReducerStep(this))
            .flatMapConcat(InitCoreCreateStoreStep(this))
            .flowOn(Dispatchers.Default)
            .catch(InitCoreErrorStep(this))
            .collect(InitCoreCollector(this))
    }
}
