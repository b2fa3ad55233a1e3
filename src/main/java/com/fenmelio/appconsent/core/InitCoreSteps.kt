package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The steps of InitCoreFlow, each handing on to the AppConsentCommonInitCore* helper that does it:
// get the reducer, set it, create the store, then onReady; an error goes to the error callback.

internal class InitCoreReducerStep(private val flow: InitCoreFlow) : suspend (Unit) -> Flow<String> {
    /**
     * adIdChecked carries no value; this step only runs once the previous stage has emitted.
     */
    override suspend fun invoke(adIdChecked: Unit) = AppConsentCommonInitCoreReducer(flow.common)()
}

internal class InitCoreSetReducerStep(private val flow: InitCoreFlow) : suspend (String) -> Flow<String> {
    override suspend fun invoke(reducer: String) = AppConsentCommonInitCoreSetReducer(flow.common)(reducer)
}

internal class InitCoreCreateStoreStep(private val flow: InitCoreFlow) : suspend (String) -> Flow<String> {
    /**
     * The emitted reducer is not passed on; the create-store helper is given only common.
     */
    override suspend fun invoke(reducer: String) = AppConsentCommonInitCoreCreateStore(flow.common)()
}

/**
 * The collector is not used; the error goes only to flow.onError.
 */
internal class InitCoreErrorStep(private val flow: InitCoreFlow) : suspend (FlowCollector<String>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String>, error: Throwable) =
        AppConsentCommonInitCoreErrorHandler(flow.onError)(error)
}

/**
 * Every emitted value goes to the success collector, which takes all FlowCollector calls.
 */
internal class InitCoreCollector(flow: InitCoreFlow) :
    FlowCollector<String> by AppConsentCommonInitCoreSuccessCollector(flow.common, flow.onSuccess)
