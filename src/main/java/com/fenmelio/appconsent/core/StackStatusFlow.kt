package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper for the stack status: saves each state and emits the result of the save.
 */
internal class StackStatusFlow(
    private val upstream: Flow<State>, val common: AppConsentCommon
) : Flow<Boolean> {
    /**
     * Each collection wraps the collector afresh, so every state saved emits the save's result.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StackStatusCollector(collector, this))
    }
}
