package com.fenmelio.appconsent.core.listener

import com.fenmelio.appconsent.core.AppConsentError

/**
 * onResult receives allowed; failures arrive instead as an AppConsentError through onError.
 */
interface AppConsentLocationListener {
    fun onResult(allowed: Boolean)
    fun onError(error: AppConsentError)
}
