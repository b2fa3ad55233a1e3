/*
 * Sets one id's status from parent.consents, falling back to UNDEFINED when the id has no entry.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.ConsentStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat

/**
 * @suppress
 */
internal class SetConsentableConsentsStatus(
  private val parent: SetConsentableConsentsBlock,
  private val id: Int
) {
  fun run(): Flow<Boolean> {
    val common = parent.common
    return common.setConsentableStatus(id, parent.consents[id] ?: ConsentStatus.UNDEFINED)
      .flatMapConcat {
        // Only the last key's update triggers saveConsents, so the save runs once after all ids
        // and other ids emit nothing.
        if (id == parent.consents.keys.last()) {
          common.saveConsents()
        } else emptyFlow()
      }
  }
}
