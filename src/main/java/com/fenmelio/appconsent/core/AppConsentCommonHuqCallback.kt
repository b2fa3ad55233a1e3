/*
 * Supplies a no-argument callback that does nothing when invoked.
 */
package com.fenmelio.appconsent.core

internal object AppConsentCommonHuqCallback {
    operator fun invoke(): () -> Unit {
        return {}
    }
}
