/*
 * Collects common.saveConsents(), passing each emitted Boolean to onComplete and any upstream
 * failure to onError instead of rethrowing it.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

/**
 * @suppress
 */
internal class SaveConsentsTask(
  private val common: AppConsentCommon,
  private val onError: (Throwable) -> Unit,
  private val onComplete: (Boolean) -> Unit
) {
  suspend fun run() =
    common.saveConsents().catch {
      onError(it)
    }.collect {
      onComplete(it)
    }
}
