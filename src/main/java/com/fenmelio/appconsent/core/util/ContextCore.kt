package com.fenmelio.appconsent.core.util

import android.content.Context

/**
 * The host's context as the core holds it: the application context, so that no activity leaks.
 */
class ContextCore(context: Context) {
    val context: Context = context.applicationContext
}
