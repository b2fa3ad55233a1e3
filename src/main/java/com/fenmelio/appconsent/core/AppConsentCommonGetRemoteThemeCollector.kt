/*
 * Collects the remote theme flow from the common object, passing each theme to success and any
 * upstream failure to error, after which collection ends normally.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.RemoteTheme
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

internal class AppConsentCommonGetRemoteThemeCollector(
    private val common: AppConsentCommon,
    private val error: (Throwable) -> Unit,
    private val success: (RemoteTheme) -> Unit
) {

    suspend fun collectRemoteTheme() {

        fun catchCallback(): suspend FlowCollector<RemoteTheme>.(cause: Throwable) -> Unit =
            { error.invoke(it) }

        // Exceptions thrown inside success are not caught here.
        common.getRemoteTheme()
            .catch(catchCallback())
            .collect { success(it) }
    }
}
