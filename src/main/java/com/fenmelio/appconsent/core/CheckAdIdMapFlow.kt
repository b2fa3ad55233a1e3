/*
 * Turns a String flow into a Unit flow whose collection passes each string through the user-id
 * check.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CheckAdIdMapFlow(private val source: Flow<String>, val common: AppConsentCommon) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(CheckAdIdMapCollector(collector, this))
    }
}
