/*
 * Collector that ignores each emitted Boolean and calls parent.onSuccess once per emission.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * @suppress
 */
internal class SetConsentableConsentsSuccess(
  private val parent: SetConsentableConsentsBlock
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) = parent.onSuccess()
}
