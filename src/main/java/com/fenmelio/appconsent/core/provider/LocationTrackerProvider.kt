package com.fenmelio.appconsent.core.provider

import com.fenmelio.appconsent.core.model.api.Location
import com.fenmelio.appconsent.core.util.ContextCore
import kotlinx.serialization.json.Json

/**
 * Provide location-tracking features.
 */
class LocationTrackerProvider(
    contextCore: ContextCore,
    json: Json
) {

    var isTrackingGeolocation: Boolean
        get() = TODO("not implemented")
        set(isTracking) {}

    val locations: List<Location>
        get() = TODO("not implemented")

    var shareLocationInterval: Long
        get() = TODO("not implemented")
        set(interval) {}

    /**
     * Calling this always throws NotImplementedError. The no-op methods below return normally and
     * never invoke the callback.
     */
    fun hasLocationPermission(): Boolean = TODO("not implemented")

    fun clearAll() {}

    fun insertLocation(location: Location) {}

    fun requestLocationPermission(callback: (Boolean) -> Unit) {}

    fun startGeolocationWorker(interval: Long) {}

    fun stopGeolocationWorker() {}

    companion object {
        /**
         * Tag name for location-truncation work, kept as a constant so every user matches the same
         * string.
         */
        const val TAG_TRUNCATE_LOCATION_WORK = "TAG_TRUNCATE_LOCATION_WORK"
    }
}
