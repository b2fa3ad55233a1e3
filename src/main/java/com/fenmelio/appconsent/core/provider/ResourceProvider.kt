package com.fenmelio.appconsent.core.provider

import android.os.Build

/**
 * Provide resources.
 */
object ResourceProvider {

    /**
     * Base url of the consent server; the setting appconsent.server.collector points it elsewhere.
     */
    private val collectorUrl: String
        get() = System.getProperty("appconsent.server.collector", "https://collector.consentkit.example")

    /**
     * Endpoint url to call to send user's consents.
     */
    val sendConsentsUrl: String get() = "$collectorUrl/save"

    /**
     * Url of the reducer script.
     */
    val reducerUrl: String = "https://cdn.consentkit.example/tcf2/2/store.js"

    /**
     * Endpoint url of the hello call.
     */
    val helloUrl: String get() = "$collectorUrl/hello"

    /**
     * Endpoint url of the ship call.
     */
    val shipUrl: String get() = "$collectorUrl/ship"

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
     * Wall-clock time, as the stored expiry times are.
     */
    fun getTimeInMillis(): Long = System.currentTimeMillis()

}
