/*
 * Decides between a full history fetch and an incoming-only fetch for the requested type, then
 * drops expired crosswords from the response and converts its dates. In the history path it
 * replaces the held family, carrying local progress over by id and deleting files of downloaded
 * crosswords the server no longer lists. In the incoming path it appends only crosswords whose ids
 * are not held yet. Both paths persist through Utils.saveDownloadedFile, send a local broadcast
 * and then queue SingleCrosswordDownloadWorker, so that worker runs only after the merged data is
 * in place.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.communication.RestClient
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.model.crossword.Family
import fr.fenbelix.crosswords.utils.Utils

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fetches a crossword family for one downloadable type and merges it into the data held by that
 * type. It returns success on every path, including no network, an unknown type, a failed request
 * and a null response.
 */
class CrosswordDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A missing key yields -1, and that value goes to DownloadableCrossword.get like any
        // other, so whether it does anything depends only on get returning null.
        val type = inputData.getInt(Commons.PARAM_DOWNLOADABLE_TYPE, -1)
        val downloadableCrossword = DownloadableCrossword.get(type)
        if (Utils.isNetworkAvailable(applicationContext) && downloadableCrossword != null) {
            val now = System.currentTimeMillis()
            val prefs = applicationContext.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            // Every fresh crossword gets this flag first; in the history path a crossword matching
            // a held one later takes the held value instead.
            val isRestricted = prefs.getBoolean(downloadableCrossword.prefsWasPlayed, false)
            // A missing timestamp reads as 0, so now minus 0 passes the seven-day limit and the
            // first run always fetches history. Example: a last download eight days ago gives a
            // gap above 604,800,000 ms, so the history is fetched.
            val needToDownloadHistory = now - prefs.getLong(
                downloadableCrossword.prefsLastDownloadTime,
                0
            ) > MINIMAL_TIME_BETWEEN_DOWNLOAD_HISTORY || downloadableCrossword.data == null
            // Stays null when REST_CROSSWORDS is null, the body is null or the call throws, and
            // then nothing below runs.
            var family: Family? = null
            try {
                if (needToDownloadHistory) {
                    family = RestClient.REST_CROSSWORDS?.getHistoryCrosswords(downloadableCrossword.path)?.execute()?.body()
                } else {
                    family = RestClient.REST_CROSSWORDS?.getIncomingCrosswords(downloadableCrossword.path)?.execute()?.body()
                }
            } catch (e: IOException) {
                // A failed request leaves family null, as a null response does.
                Utils.handleException(e)
            }
            if (family != null) {
                val filteredCrosswords: ArrayList<CrosswordSimple> = ArrayList()
                for (simpleCrossword in family.crosswords) {
                    // Dates arrive in seconds and are stored in milliseconds
                    simpleCrossword.expirationDate = simpleCrossword.expirationDate * 1000
                    if (simpleCrossword.publicationDate != null) {
                        simpleCrossword.publicationDate = simpleCrossword.publicationDate!! * 1000
                    }
                    simpleCrossword.isRestricted = isRestricted
                    simpleCrossword.familyId = family.id
                    // The comparison is strict and happens after the conversion to milliseconds,
                    // so a crossword expiring exactly at now is dropped.
                    if (simpleCrossword.expirationDate > now) {
                        filteredCrosswords.add(simpleCrossword)
                    }
                }
                // Both merges below read family.crosswords, so they only ever see unexpired
                // crosswords.
                family.crosswords = filteredCrosswords
                if (needToDownloadHistory) {
                    // The timestamp is written only when a family came back, so a history fetch
                    // that returns nothing is tried again on the next run.
                    prefs.edit().putLong(downloadableCrossword.prefsLastDownloadTime, now).apply()
                    if (downloadableCrossword.data != null) {
                        val savedCrosswords: MutableList<CrosswordSimple> = ArrayList()
                        // Matching is by id. A match copies status, download state, restriction
                        // and time onto the server entry, so the replacement at the end of this
                        // branch keeps the player's progress.
                        for (downloadedCrossword in downloadableCrossword.data!!.crosswords) {
                            var expired = true
                            for (serverCrossword in family.crosswords) {
                                if (downloadedCrossword.id == serverCrossword.id) {
                                    expired = false
                                    serverCrossword.status = downloadedCrossword.status
                                    serverCrossword.isDownloaded = downloadedCrossword.isDownloaded
                                    serverCrossword.isRestricted = downloadedCrossword.isRestricted
                                    serverCrossword.time = downloadedCrossword.time
                                    break
                                }
                            }
                            // Held crosswords missing from the filtered server list are lost when
                            // data is replaced; only those marked downloaded also get their file
                            // deleted.
                            if (expired && downloadedCrossword.isDownloaded) {
                                savedCrosswords.add(downloadedCrossword)
                            }
                        }
                        for (savedCrossword in savedCrosswords) {
                            val crosswordFile = savedCrossword.getFile(
                                applicationContext,
                                downloadableCrossword
                            )
                            crosswordFile.delete()
                        }
                    }
                    // The held family is replaced as a whole, including its id.
                    downloadableCrossword.data = family
                } else {
                    if (downloadableCrossword.data == null) {
                        downloadableCrossword.data = family
                    } else {
                        // Held entries are left untouched here, including their state and any that
                        // have since expired; only unseen ids are appended.
                        for (serverCrossword in family.crosswords) {
                            var found = false
                            for (downloadedCrossword in downloadableCrossword.data!!.crosswords) {
                                if (downloadedCrossword.id == serverCrossword.id) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) {
                                downloadableCrossword.data?.crosswords?.add(serverCrossword)
                            }
                        }
                    }
                }
                // Runs for both paths, so listeners and the follow-up worker always see the merged
                // data.
                Utils.saveDownloadedFile(applicationContext)
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("fenbelix.action.SOMETHING_DOWNLOADED"))
                SingleCrosswordDownloadWorker.scheduleWork(-1, downloadableCrossword.type)
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * Seven days, that is 604,800,000 ms.
         */
        val MINIMAL_TIME_BETWEEN_DOWNLOAD_HISTORY =
            TimeUnit.DAYS.toMillis(7L)
        /**
         * Each call enqueues a separate one-time request with no unique name, so repeated calls
         * can queue several runs for the same type.
         */
        fun scheduleWork(type: Int) {
            val data = Data.Builder().putInt(Commons.PARAM_DOWNLOADABLE_TYPE, type).build()
            val worker = OneTimeWorkRequest.Builder(CrosswordDownloadWorker::class.java)
                .setInputData(data)
                .build()
            // The no-argument getInstance relies on WorkManager having been initialized
            // beforehand.
            val workManager = WorkManager.getInstance()
            workManager.enqueue(worker)
        }
    }
}
