/*
 * Saves each emitted State through the owning flow's state DAO and emits the save result
 * downstream as a Boolean.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State
import kotlinx.coroutines.flow.FlowCollector

internal class AcceptAllMapCollector(private val downstream: FlowCollector<Boolean>, private val owner: AcceptAllMapFlow) : FlowCollector<State> {
    override suspend fun emit(value: State) = downstream.emit(owner.common.mStateDao.save(value))
}
