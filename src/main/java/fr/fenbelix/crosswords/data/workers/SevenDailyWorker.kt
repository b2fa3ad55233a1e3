/*
 * Posts the daily seven-letter challenge notification, whose intent opens SevenLettersActivity,
 * unless the notification preference, which defaults to true, has been turned off. Each
 * scheduleWork call enqueues a single immediate run, as a one-time request with no delay or
 * period. A later notification needs another call.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context
import android.content.Intent

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.ui.activities.SevenLettersActivity
import fr.fenbelix.crosswords.utils.Utils

class SevenDailyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val notification = applicationContext.getSharedPreferences(
            "fr.fenbelix.crosswords.prefs_save",
            Context.MODE_PRIVATE
        ).getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true)
        if (notification) {
            val intent = Intent(applicationContext, SevenLettersActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            // Both extras travel with the intent, so the activity can tell it was opened from this
            // notification in daily challenge mode.
            intent.putExtra("game_type", Commons.GAME_TYPE_DAILY_CHALLANGE)
            intent.putExtra("is_from_push", true)
            Utils.showNotification(
                applicationContext, applicationContext.getString(R.string.seven_push_text),
                intent, 1
            )
        }
        // Success is returned whether or not a notification was shown, so a disabled preference
        // just ends the run.
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val worker = OneTimeWorkRequest.Builder(SevenDailyWorker::class.java).build()
            val workManager = WorkManager.getInstance()
            workManager.enqueue(worker)
        }
    }
}
