/*
 * For each emitted string, which itself is ignored, marks the common object ready and then calls
 * success.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

internal class AppConsentCommonInitCoreSuccessCollector(
    private val common: AppConsentCommon,
    private val success: () -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        common.onReady()
        success.invoke()
    }
}
