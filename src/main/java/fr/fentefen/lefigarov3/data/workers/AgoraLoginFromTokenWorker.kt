/*
 * Restores the session in the background from a stored bearer token by fetching the account with
 * it. On success it stores the user, updates stats properties, broadcasts a login event and
 * schedules the subscription check. On an error that asks for a refresh, it trades the refresh
 * token for new tokens, saves them and enqueues itself again to retry. Network calls run
 * synchronously with execute(), which is allowed because doWork runs off the main thread.
 */
package fr.fentefen.lefigarov3.data.workers

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.data.model.agora.helper.ErrorInfo

import fr.fenbelix.crosswords.AgoraCommons
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.communication.AgoraRestClient

class AgoraLoginFromTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {


    override fun doWork(): Result {
        if (Commons.sAgoraToken != null) {
            val requestUser = AgoraRestClient.REST_USER?.getAccountInfo("Bearer " + Commons.sAgoraToken)
            val response = requestUser?.execute()
            if (response?.errorBody() != null) {
                val errorInfo = Commons.sGson.fromJson<ErrorInfo>(
                    response.errorBody()!!.string(),
                    ErrorInfo::class.java)
                // A refresh happens only when the server error asks for one and a refresh token
                // exists; otherwise the worker ends without changing anything.
                if (errorInfo != null && errorInfo.needRefreshToken() && Commons.sAgoraRefreshToken != null) {
                    val restToken = AgoraRestClient.REST_CONNECT?.refreshToken(
                        Commons.sAgoraRefreshToken!!,
                        AgoraCommons.clientId,
                        AgoraCommons.secretId
                    )
                    val responseToken = restToken?.execute()
                    val token = responseToken?.body()?.token
                    // Both tokens must come back before anything is replaced, so a partial reply
                    // keeps the old pair. The retry is a fresh one-time request, not a WorkManager
                    // retry.
                    if (token != null && responseToken.body()?.refreshToken != null) {
                        Commons.sAgoraToken = responseToken.body()?.token
                        Commons.sAgoraRefreshToken = responseToken.body()?.refreshToken
                        Utils.saveAgoraToken(applicationContext)
                        scheduleWork()
                    }
                }
            } else if (response?.body() != null) {
                Commons.user = response.body()!!.userModel
                Utils.saveUser(applicationContext)
                Stats.setGlobalProperties(applicationContext)
                sendLoginRequestResult(applicationContext)
                AgoraSubscriptionWorker.scheduleWork()
            }
        }



        // Success is returned for every outcome that returns normally, so WorkManager never
        // retries this work on its own.
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val workRequest: WorkRequest =
                OneTimeWorkRequest.Builder(AgoraLoginFromTokenWorker::class.java)
                    .build()
            WorkManager.getInstance().enqueue(workRequest)
        }
        fun sendLoginRequestResult(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent().apply {
                    // Receivers registered with LocalBroadcastManager for this action learn that
                    // the user data changed; the subscription worker sends the same action.
                    action = "fenbelix.action.LOGIN"
                }
            )

        }
    }

}
