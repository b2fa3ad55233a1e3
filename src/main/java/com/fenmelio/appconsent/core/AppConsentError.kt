package com.fenmelio.appconsent.core

/**
 * Error handed to the notice and location listeners: the notice content failed to load, or the
 * consents failed to save.
 */
sealed class AppConsentError(val error: Throwable) {
    /**
     * Sealed, so a when over LoadingError and ConsentError needs no else branch.
     */
    class LoadingError(error: Throwable) : AppConsentError(error)
    class ConsentError(error: Throwable) : AppConsentError(error)
}
