/*
 * Extends AppConsentCorePremium with a contract for tracking state, Huq start and stop, posting
 * XChange user data, and sharing user location.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.model.api.XChangeUserData
import kotlinx.coroutines.flow.Flow

interface AppConsentCoreXchange : AppConsentCorePremium {
    val isTracking: Boolean
    fun setAllowPackagesInstalled(allowPackagesInstalled: Boolean)

    fun startHuq()
    fun stopHuq()
    fun postXChangeUserData(
        xChangeData: XChangeUserData? = null, callback: (Boolean) -> Unit = {},
        error: (Throwable) -> Unit = {}
    )
    /**
     * Flow counterpart of the callback overload above, with the result emitted as a Boolean
     * instead of passed to callbacks.
     */
    fun postXChangeUserData(xChangeData: XChangeUserData? = null): Flow<Boolean>

    fun shareUserLocation(interval: Long = 15L)
    fun stopSharingUserLocation()
}
