package com.fenmelio.appconsent.core.listener

/**
 * onResult tells whether an update happened; failures go to onError instead.
 */
interface AppConsentUpdateCallback {
    fun onResult(updated: Boolean)
    fun onError(throwable: Throwable)
}
