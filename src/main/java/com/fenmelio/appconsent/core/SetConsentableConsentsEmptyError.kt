/*
 * No-op error callback for setting consents that discards any Throwable.
 */
package com.fenmelio.appconsent.core

/**
 * @suppress
 */
internal object SetConsentableConsentsEmptyError: (Throwable) -> Unit {
  override fun invoke(error: Throwable){}
}
