/*
 * Wraps a State flow so that each collection saves every emitted state and forwards each save
 * result downstream as a Boolean.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AcceptAllMapFlow(private val source: Flow<State>, val common: AppConsentCommon) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AcceptAllMapCollector(collector, this))
    }
}
