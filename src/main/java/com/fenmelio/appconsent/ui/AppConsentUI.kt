/*
 * Wraps an AppConsentCore in a UI-facing facade. Construction builds the core and hands it, with
 * the theme, to UIInjector. After that, queries, listener registration and consent saves are
 * forwarded to the core unchanged. The two present methods decide whether to launch the notice or
 * geolocation activity, using the core's need-consent checks unless forced. Overloads that take
 * callback objects are adapted to the core's lambda-based calls.
 */
package com.fenmelio.appconsent.ui

import android.content.Context
import android.os.Build

import com.fenmelio.appconsent.core.AppConsentCore
import com.fenmelio.appconsent.core.listener.AppConsentLocationListener
import com.fenmelio.appconsent.core.listener.AppConsentNoticeListener
import com.fenmelio.appconsent.core.listener.AppConsentSetConsentableConsentsCallback
import com.fenmelio.appconsent.core.listener.AppConsentUpdateCallback
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.ui.geolocation.GeolocationActivity
import com.fenmelio.appconsent.ui.ui.load.LoadActivity

/**
 * The onReady lambda is invoked from the core's ready callback and receives this wrapper, not the
 * core; the default theme is built from the same context.
 */
class AppConsentUI @JvmOverloads constructor(private val context: Context,
                                             appKey: String,
                                             theme: AppConsentTheme = run { AppConsentTheme.Builder(context).build() },
                                             forceApplyGDPR: Boolean = false,
                                             onReady: (AppConsentUI) -> Unit = {}) {
    private val mAppConsentCore: AppConsentCore
    private var mExternalData: Map<String, Any> = emptyMap()

    init {
        mAppConsentCore = AppConsentCore(context, appKey, forceApplyGDPR) {
            onReady(this@AppConsentUI)
        }
        // The injector is given the already constructed core, so this call must follow the
        // assignment above.
        UIInjector.init(mAppConsentCore, theme)
    }

    fun consentGiven(): Boolean {
        return mAppConsentCore.consentGiven()
    }

    fun addNoticeListener(listener: AppConsentNoticeListener) {
        return mAppConsentCore.addNoticeListener(listener)
    }

    fun removeNoticeListener(listener: AppConsentNoticeListener) {
        return mAppConsentCore.removeNoticeListener(listener)
    }

    fun addGeolocationListener(listener: AppConsentLocationListener) {
        return mAppConsentCore.addLocationListener(listener)
    }

    fun removeGeolocationListener(listener: AppConsentLocationListener) {
        return mAppConsentCore.removeLocationListener(listener)
    }

    fun presentNotice(force: Boolean): Boolean {
        // Below API 21 no notice is shown and false is returned, even when force is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }

        // force skips the needUserConsents check; the Boolean result tells the caller whether an
        // activity was started.
        if (!force && !mAppConsentCore.needUserConsents())
            return false

        context.startActivity( LoadActivity.getStartIntent(context, force))
        return true
    }

    fun presentGeolocationNotice(force: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }

        // Same gating as presentNotice, but checked against needUserLocationConsents.
        if (!force && !mAppConsentCore.needUserLocationConsents())
            return false

        context.startActivity( GeolocationActivity.getStartIntent(context, force))
        return true
    }

    fun geolocationConsentGiven(): Boolean {
        return mAppConsentCore.geolocationConsentGiven()
    }

    fun consentableAllowed(consentableId: Int): Boolean {
        return mAppConsentCore.consentableAllowed(consentableId)
    }

    fun stackAllowed(stackId: Int): Boolean {
        return mAppConsentCore.stackAllowed(stackId)
    }

    fun vendorAllowed(vendorId: Int): Boolean {
        return mAppConsentCore.vendorAllowed(vendorId)
    }

    fun setConsentableConsents(consents: Map<Int, ConsentStatus>, callback: AppConsentSetConsentableConsentsCallback) {
        // Adapts the callback object to the core's success and error lambdas, passing the error
        // Throwable through as-is.
        return mAppConsentCore.setConsentableConsents(consents, {
            callback.onSuccess()
        }, {
            callback.onError(it)
        } )
    }

    // The default lambdas let callers ignore either outcome.
    fun setConsentableConsents(consents: Map<Int, ConsentStatus>, success: () -> Unit = {}, error: (Throwable) -> Unit = {}) {
        return mAppConsentCore.setConsentableConsents(consents, success, error )
    }

    fun checkForUpdate(callback: AppConsentUpdateCallback) {
        // The Boolean from the core is forwarded unchanged to onResult.
        return mAppConsentCore.checkForUpdate({
            callback.onResult(it)
        }, {
            callback.onError(it)
        } )
    }

    fun checkForUpdate(onResult: (Boolean) -> Unit = {}, error: (Throwable) -> Unit = {}) {
        return mAppConsentCore.checkForUpdate(onResult, error )
    }

    fun clearConsent() {
        mAppConsentCore.clearConsents()
    }

    // Handed to the core, which sends it as the external ids of the next save.
    var externalData: Map<String, Any>
        get() = mExternalData
        set(data) {
            mExternalData = data
            // Each value is converted with toString, so an Int 42 is sent as "42", while the
            // getter still returns the original non-string values.
            mAppConsentCore.setExternalIds(data.mapValues { it.value.toString() })
        }
}
