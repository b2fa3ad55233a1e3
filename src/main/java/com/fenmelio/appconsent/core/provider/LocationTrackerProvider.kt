/*
 * Keeps location-tracking state in the default shared preferences: a tracking flag, an interval,
 * and a JSON-encoded list of locations that grows by one on each insert and is removed by
 * clearAll. A unique periodic WorkManager job runs LocationWorker at the chosen interval, and
 * stopping it also clears the tracking flag. lastLocation picks the newest cached fix among
 * enabled providers and maps it to the API Location model.
 */
package com.fenmelio.appconsent.core.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.fenmelio.appconsent.core.model.api.Location
import com.fenmelio.appconsent.core.util.ContextCore
import com.fenmelio.appconsent.core.util.getJson
import com.fenmelio.appconsent.core.util.putJson
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/**
 * Provide location-tracking features.
 */
class LocationTrackerProvider(
    contextCore: ContextCore,
    private val json: Json
) {
    private val context = contextCore.context
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Defaults to false when never set; the setter writes asynchronously through apply.
     */
    var isTrackingGeolocation: Boolean
        get() = prefs.getBoolean(TRACKING, false)
        set(isTracking) { prefs.edit().putBoolean(TRACKING, isTracking).apply() }

    /**
     * Decoded again on every read; a missing key yields an empty list rather than null.
     */
    val locations: List<Location>
        get() = prefs.getJson(json, LOCATIONS) ?: emptyList()

    /**
     * Falls back to 15 when no interval has been stored.
     */
    var shareLocationInterval: Long
        get() = prefs.getLong(INTERVAL, 15L)
        set(interval) { prefs.edit().putLong(INTERVAL, interval).apply() }

    /**
     * True when either permission is granted, so coarse-only access counts.
     */
    fun hasLocationPermission(): Boolean = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun clearAll() {
        // Uses commit, so the removal is written synchronously, unlike the setters' apply.
        prefs.edit().remove(LOCATIONS).commit()
    }

    fun insertLocation(location: Location) {
        // The whole stored list is decoded, extended by one entry and re-encoded on each call.
        prefs.putJson(json, LOCATIONS, locations + location)
    }

    /**
     * The SDK shows no screen, so it cannot ask: the callback gets whether the host app holds it.
     */
    fun requestLocationPermission(callback: (Boolean) -> Unit) = callback(hasLocationPermission())

    // The interval is in minutes, 15 at least, as WorkManager runs periodic work no more often.
    fun startGeolocationWorker(interval: Long) {
        // With REPLACE, a second call swaps the existing schedule, so starting at 30 then 60
        // leaves only the 60-minute job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TAG_TRUNCATE_LOCATION_WORK, ExistingPeriodicWorkPolicy.REPLACE,
            PeriodicWorkRequest.Builder(LocationWorker::class.java, interval, TimeUnit.MINUTES).build()
        )
    }

    fun stopGeolocationWorker() {
        isTrackingGeolocation = false
        WorkManager.getInstance(context).cancelUniqueWork(TAG_TRUNCATE_LOCATION_WORK)
    }

    // The freshest last known location of the enabled providers.
    @SuppressLint("MissingPermission")
    internal fun lastLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Only enabled providers are read and null fixes dropped; with a gps fix at time 1000 and
        // a network fix at 2000, the network one wins. With no fix at all, null is returned.
        val last = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return null
        // Below API 26 vertical accuracy is reported as 0, and the precision label follows the
        // fine permission.
        return Location(
            latitude = last.latitude, longitude = last.longitude, timestamp = last.time, altitude = last.altitude,
            accelerometer = "", collectionMethod = last.provider.orEmpty(), locationSetting = if (fine) "precise" else "approximate",
            horizontalAccuracy = last.accuracy,
            verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) last.verticalAccuracyMeters else 0f,
            bearing = last.bearing, speed = last.speed
        )
    }

    companion object {
        private const val TRACKING = "appconsent_tracking_geolocation"
        private const val LOCATIONS = "appconsent_locations"
        private const val INTERVAL = "appconsent_share_location_interval"

        /**
         * Name of the periodic location work, which truncates the stored locations once shipped;
         * kept as a constant so every user matches the same string.
         */
        const val TAG_TRUNCATE_LOCATION_WORK = "TAG_TRUNCATE_LOCATION_WORK"
    }
}
