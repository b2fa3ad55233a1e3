/*
 * Collector behind the consentable status flow that saves each State and passes the save's Boolean
 * result downstream.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State
import kotlinx.coroutines.flow.FlowCollector

internal class ConsentableStatusCollector(
    private val collector: FlowCollector<Boolean>,
    private val outer: ConsentableStatusFlow
) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        // Emission waits for save to return.
        collector.emit(outer.common.mStateDao.save(value))
    }
}
