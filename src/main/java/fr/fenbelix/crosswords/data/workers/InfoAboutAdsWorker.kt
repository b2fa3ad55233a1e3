/*
 * Reads whether ad tracking is limited from the Play services advertising ID and keeps the answer
 * both in Commons.sAdsTrackingDisallowed and in shared preferences. The job always reports
 * success, even when the lookup fails.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.utils.Utils

class InfoAboutAdsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            val prefs = applicationContext.getSharedPreferences(
                "fr.fenbelix.crosswords.prefs_save",
                Context.MODE_PRIVATE
            )
            // The saved value is loaded first, defaulting to true, so if the lookup below throws,
            // the flag keeps the last saved answer, or true when none was saved yet.
            Commons.sAdsTrackingDisallowed =
                prefs.getBoolean("fr.fenbelix.crosswords.prefs_save.ads_tracking_disallowed", true)
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
            Commons.sAdsTrackingDisallowed = adInfo.isLimitAdTrackingEnabled
            // Saved only after a successful lookup, which then seeds the fallback for the next
            // run.
            prefs.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.ads_tracking_disallowed", Commons.sAdsTrackingDisallowed).apply()
        } catch (exception: Exception) {
            Utils.handleException(exception)
        }
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val worker = OneTimeWorkRequest.Builder(InfoAboutAdsWorker::class.java)
                .build()
            val workManager = WorkManager.getInstance()
            workManager.enqueue(worker)
        }
    }
}
