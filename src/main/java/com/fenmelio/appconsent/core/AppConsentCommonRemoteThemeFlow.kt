/*
 * Adapts a configuration flow into a lazy remote theme flow, mapping each configuration through
 * the common object's theme mapper; every collect call collects the source again.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.api.proto.Configuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class AppConsentCommonRemoteThemeFlow(
    private val source: Flow<Configuration>,
    private val common: AppConsentCommon) :
    Flow<RemoteTheme> {

    override suspend fun collect(collector: FlowCollector<RemoteTheme>) {

        // Maps each received configuration to its remote theme
        fun collectCallback(): suspend (value: Configuration) -> Unit = {
            collector.emit(common.mThemeMapper.mapFrom(it))
        }

        // Exceptions from the source or the mapper propagate out of collect.
        source.collect(collectCallback())
    }
}
