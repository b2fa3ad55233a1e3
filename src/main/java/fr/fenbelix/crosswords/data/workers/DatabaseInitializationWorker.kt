/*
 * Queues a one-time background job that calls getInstance on four database helpers with the
 * application context and reports success unconditionally. Because a Worker's doWork runs on a
 * WorkManager background thread, whatever those calls do happens off the thread that called
 * scheduleWork.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper

class DatabaseInitializationWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        // The returned instances are discarded; only the effects of the getInstance calls matter,
        // made in this fixed order.
        SevenDatabaseHelper.getInstance(applicationContext)
        FreshDatabaseHelper.getInstance(applicationContext)
        CountDatabaseHelper.getInstance(applicationContext)
        DecodeurDatabaseHelper.getInstance(applicationContext)
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val worker = OneTimeWorkRequest.Builder(DatabaseInitializationWorker::class.java)
                .build()
            val workManager = WorkManager.getInstance()
            workManager.enqueue(worker)
        }
    }
}
