/*
 * Error handler for the consent flow that forwards the throwable to parent.onError and ignores the
 * collector.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * @suppress
 */
internal class SetConsentableConsentsCatch(
  private val parent: SetConsentableConsentsBlock
) {
  suspend fun run(collector: FlowCollector<Boolean>, e: Throwable) = parent.onError(e)
}
