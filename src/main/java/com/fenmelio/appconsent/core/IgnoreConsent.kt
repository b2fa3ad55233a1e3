/*
 * A consent callback that discards the Consent it receives.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.Consent

private object IgnoreConsent : (Consent) -> Unit {
    override fun invoke(consent: Consent) = Unit
}
