/*
 * Downloads crossword grids for one downloadable source in the background and writes each one to a
 * file. scheduleWork packs an id and a type into WorkManager input data, and doWork reads them
 * back and looks up the DownloadableCrossword for that type. If the id is set, doWork fetches that
 * single crossword; if not, it sweeps the list for undated and recent ones. Every fetch goes
 * through proceedWithCrossword, which flags the CrosswordSimple as downloaded and saves its JSON.
 * Afterwards Utils.saveDownloadedFile runs and a local broadcast tells listeners that something
 * was downloaded.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.communication.RestClient
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.utils.Utils

import java.io.IOException
import java.util.concurrent.TimeUnit

class SingleCrosswordDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // -1 is the default when the key is absent and selects the sweep branch below instead of a
        // single fetch.
        val crosswordToLoadId = inputData.getInt("id", -1)
        val downloadableType = inputData.getInt("downloadable_type", -1)
        val downloadableCrossword = DownloadableCrossword.get(downloadableType)
        val currentDateInMillis = System.currentTimeMillis()
        // Sweep cutoff, e.g. now = 100,000,000 ms gives 100,000,000 − 86,400,000 = 13,600,000. A
        // crossword dated 20,000,000 qualifies, and one dated exactly 13,600,000 does not, because
        // the test below is strictly greater.
        val yesterdayDateInMillis = currentDateInMillis - TimeUnit.DAYS.toMillis(1)
        // An unknown type or a source with no loaded data ends here with success, so neither
        // saveDownloadedFile nor the broadcast runs and WorkManager does not retry.
        if (downloadableCrossword?.data == null) return Result.success()
        if (crosswordToLoadId != -1) {
            // Only the first crossword that matches the id and is not downloaded is fetched. If
            // the match is already downloaded, nothing is fetched, but the save and broadcast
            // below still run.
            for (crosswordSimple in downloadableCrossword.data!!.crosswords) {
                if (crosswordSimple.id == crosswordToLoadId
                    && !crosswordSimple.isDownloaded
                ) {
                    proceedWithCrossword(crosswordSimple, downloadableCrossword)
                    break
                }
            }
        }
        else {
            // Undated crosswords, or those published within the last day and not yet downloaded
            for (crosswordSimple in downloadableCrossword.data!!.crosswords) {
                // The null check short-circuits, so an undated crossword is fetched whatever its
                // isDownloaded flag says.
                if (crosswordSimple.publicationDate == null
                    || (crosswordSimple.publicationDate!! > yesterdayDateInMillis
                    && !crosswordSimple.isDownloaded)
                ) {
                    proceedWithCrossword(crosswordSimple, downloadableCrossword)
                }
            }
        }
        // Reached by both branches, even when no fetch happened or every fetch failed.
        Utils.saveDownloadedFile(applicationContext)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("fenbelix.action.SOMETHING_DOWNLOADED"))
        // Success is returned even when requests failed; those failures are only passed to
        // Utils.handleException.
        return Result.success()
    }

    /**
     * Does nothing when monthDate is null, because monthDate is one of the request's arguments.
     */
    private fun proceedWithCrossword(crosswordSimple: CrosswordSimple, downloadableCrossword: DownloadableCrossword) {
        if (crosswordSimple.monthDate != null) {
            val crossword = try {
                // A null REST_CROSSWORDS, response or body all give null here and leave the
                // crossword as not downloaded.
                RestClient.REST_CROSSWORDS
                    ?.getCrossword(downloadableCrossword.path, crosswordSimple.monthDate!!, crosswordSimple.id)
                    ?.execute()
                    ?.body()
            } catch (e: IOException) {
                // Only IOException is caught; any other exception thrown by the request leaves
                // doWork.
                Utils.handleException(e)
                null
            }
            // A failed request, a null body or a grid with no clues in either direction leaves the
            // crossword not downloaded.
            if (crossword == null || (crossword.vertical.isEmpty() && crossword.horizontal.isEmpty())) return
            // The flag is set on the shared list entry before the file is written.
            crosswordSimple.isDownloaded = true
            val data = Commons.sGson.toJson(crossword)
            Utils.saveToFile(data, crosswordSimple.getFile(applicationContext, downloadableCrossword))
        }
    }

    companion object {
        /**
         * Each call enqueues a new, independent one-time request, and repeated calls for the same
         * id are not merged. Passing -1 as id triggers the sweep for the whole type.
         */
        fun scheduleWork(id: Int, type: Int) {
            val data = Data.Builder()
                .putInt("id", id)
                .putInt("downloadable_type", type)
                .build()
            val request: WorkRequest = OneTimeWorkRequest.Builder(SingleCrosswordDownloadWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance().enqueue(request)
        }
    }
}
