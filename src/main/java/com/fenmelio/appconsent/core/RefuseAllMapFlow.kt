/*
 * A cold Boolean flow: collecting it collects upstream through RefuseAllMapCollector, which saves
 * each State and emits the save result.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.reducer.State

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @suppress
 */
class RefuseAllMapFlow(
  private val upstream: Flow<State>,
  private val common: AppConsentCommon
) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(RefuseAllMapCollector(collector, common))
  }
}
