/*
 * Starts or stops location sharing on the shared AppConsentCommon after a location permission
 * result, but only while isXchange is true; errors are ignored.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.listener.AppConsentLocationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommonLocationListener(private val common: AppConsentCommon) : AppConsentLocationListener {
    override fun onResult(allowed: Boolean) {
        if(!common.isXchange) return
        if (allowed) {
            // Uses a new scope with no lifecycle, so onResult returns at once and nothing cancels
            // sharing here.
            CoroutineScope(Dispatchers.Default).launch {
                common.shareUserLocation(common.mLocationTrackerProvider.shareLocationInterval)
            }
        } else {
            common.stopSharingUserLocation()
        }
    }

    override fun onError(error: AppConsentError) {
        //nothing
    }
}
