package com.fenmelio.appconsent.core.listener

import com.fenmelio.appconsent.core.AppConsentError

/**
 * Success calls onConsentGiven; loading or saving failures come through onError.
 */
interface AppConsentNoticeListener {
    fun onConsentGiven()
    fun onError(error: AppConsentError)
}
