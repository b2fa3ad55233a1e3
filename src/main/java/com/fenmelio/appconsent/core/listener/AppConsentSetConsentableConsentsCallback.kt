package com.fenmelio.appconsent.core.listener

/**
 * Ends in onSuccess, or in onError carrying the cause of the failure.
 */
interface AppConsentSetConsentableConsentsCallback {
    fun onSuccess()
    fun onError(throwable: Throwable)
}
