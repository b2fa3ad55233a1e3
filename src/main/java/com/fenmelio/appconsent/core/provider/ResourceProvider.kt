package com.fenmelio.appconsent.core.provider

import android.os.Build
import android.os.SystemClock

/**
 * Provide resources.
 */
object ResourceProvider {

    /**
     * Endpoint url to call to send user's consents.
     */
    val sendConsentsUrl: String = "https://collector.consentkit.example/save"

    /**
     * Url of the reducer script.
     */
    val reducerUrl: String = "https://cdn.consentkit.example/tcf2/2/store.js"

    /**
     * Endpoint url of the hello call.
     */
    val helloUrl: String = "https://collector.consentkit.example/hello"

    /**
     * Endpoint url of the ship call.
     */
    val shipUrl: String = "https://collector.consentkit.example/ship"

    /**
     * Name of the platform.
     */
    val platformName: String = "Android"

    /**
     * User-Agent string.
     */
    val userAgent: String
        get() = String.format(
            "%s/%s (Android %s; %s %s)",
            "sdk-premium",
            "1.0.3",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL
        )

    val versionCode: Int = 4

    /**
     * Must match the version hard-coded into userAgent above, which repeats "1.0.3" instead of
     * reading this value.
     */
    val versionName: String = "1.0.3"

    /**
     * A compile-time false, so any branch on it never runs.
     */
    val isDebug: Boolean = false

    /**
     * Uptime since boot, not wall-clock time. It excludes deep sleep and restarts at zero after a
     * reboot, so it only measures intervals within one boot.
     */
    fun getTimeInMillis(): Long = SystemClock.uptimeMillis()

}
