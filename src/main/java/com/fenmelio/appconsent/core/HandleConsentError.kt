/*
 * Forwards a consent flow error to onError without emitting anything through the collector
 * receiver.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.Consent
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Consent>.handleConsentError(
    throwable: Throwable,
    onError: (Throwable) -> Unit
) = onError(throwable)
