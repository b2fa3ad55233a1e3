/*
 * Collects the consent flow from the common object, passing each consent to success and any
 * upstream failure to error.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.Consent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

internal class AppConsentCommonConsentCollector(
    private val common: AppConsentCommon,
    private val error: (Throwable) -> Unit,
    private val success: (Consent) -> Unit
) {

    suspend fun collectConsent() {

        fun catchCallback(): suspend FlowCollector<Consent>.(cause: Throwable) -> Unit =
            { error.invoke(it) }

        // catch only sees failures from upstream, so an exception thrown inside success reaches
        // the caller.
        common.getConsent()
            .catch(catchCallback())
            .collect { success(it) }
    }
}
