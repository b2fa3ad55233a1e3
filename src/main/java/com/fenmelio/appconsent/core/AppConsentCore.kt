package com.fenmelio.appconsent.core

import android.content.Context
import com.fenmelio.appconsent.core.util.ContextCore

/**
 * The core as the app's consent UI creates it, from a context.
 */
class AppConsentCore(context: Context, appKey: String, forceApplyGDPR: Boolean = false, onReady: () -> Unit = {}) :
    AppConsentCommon(ContextCore(context), appKey, forceApplyGDPR, onReady)
