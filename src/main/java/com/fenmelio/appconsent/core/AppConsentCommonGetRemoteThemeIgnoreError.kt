/*
 * Remote theme error callback that discards every throwable it receives.
 */
package com.fenmelio.appconsent.core

private object AppConsentCommonGetRemoteThemeIgnoreError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
    }
}
