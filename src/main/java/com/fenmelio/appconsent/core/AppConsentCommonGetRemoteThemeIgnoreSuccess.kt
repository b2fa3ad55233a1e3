/*
 * Builds a remote theme success callback that ignores the theme.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.RemoteTheme

private fun createRemoteThemeSuccessCallback(): (theme: RemoteTheme) -> Unit {
    return { }
}
