/*
 * Passes each collected Consent straight to the success callback, so a flow can feed a lambda.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.Consent
import kotlinx.coroutines.flow.FlowCollector

internal class ConsentSuccessCollector(private val success: (Consent) -> Unit) : FlowCollector<Consent> {
    override suspend fun emit(value: Consent) = success(value)
}
