package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.ConsentStatus
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow

/**
 * Sets each consentable of the map in turn, then saves the consents once; see the
 * SetConsentableConsents* steps.
 */
internal class SetConsentableConsentsBlock(
    val consents: Map<Int, ConsentStatus>,
    val common: AppConsentCommon,
    val onError: (Throwable) -> Unit,
    val onSuccess: () -> Unit
) {
    /**
     * flatMapConcat runs each status step only after the previous one finishes, so the sets never
     * interleave; catch covers the steps above it, not the collect below.
     */
    @OptIn(FlowPreview::class)
    suspend fun run() = flow { SetConsentableConsentsIds(this@SetConsentableConsentsBlock).run(this) }
        .flatMapConcat { SetConsentableConsentsStatus(this, it).run() }
        .catch { SetConsentableConsentsCatch(this@SetConsentableConsentsBlock).run(this, it) }
        .collect(SetConsentableConsentsSuccess(this))
}
