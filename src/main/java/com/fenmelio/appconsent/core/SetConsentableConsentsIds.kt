/*
 * Emits each key of parent.consents, in the map's iteration order, into the given Int collector.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * @suppress
 */
internal class SetConsentableConsentsIds(
  private val parent: SetConsentableConsentsBlock
) {
  suspend fun run(collector: FlowCollector<Int>) {
    parent.consents.keys.forEach { id -> collector.emit(id) }
  }
}
