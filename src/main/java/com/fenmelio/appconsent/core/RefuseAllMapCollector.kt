/*
 * Turns each received State into a Boolean by saving it through common.mStateDao and emitting the
 * save result downstream.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * @suppress
 */
class RefuseAllMapCollector(
  private val collector: FlowCollector<Boolean>,
  private val common: AppConsentCommon
) : FlowCollector<State> {
  override suspend fun emit(value: State) {
    collector.emit(common.mStateDao.save(value))
  }

}
