package com.fenmelio.appconsent.core.provider

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.model.api.XChangeDataShip
import com.fenmelio.appconsent.core.util.ContextCore
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The periodic work of LocationTrackerProvider: stores the last known location, ships the stored
 * locations through xChange, then truncates them; a failed ship keeps them for the next run.
 */
class LocationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        CoreInjector.init(ContextCore(applicationContext))
        val tracker = CoreInjector.provideLocationTrackerProvider()
        if (!tracker.hasLocationPermission()) return Result.success()
        tracker.lastLocation()?.let(tracker::insertLocation)
        val ship = XChangeDataShip.Builder()
            .appConsentId(CoreInjector.provideUserProvider().userId)
            .geolocations(tracker.locations)
            .collectedAt(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()))
            .build()
        return runCatching { runBlocking { CoreInjector.provideXchangeRepository().postXChangeData(ship).collect() } }
            .map { tracker.clearAll(); Result.success() }
            .getOrElse { Result.retry() }
    }
}
