/*
 * Sends a stored purchase to the prime server so the account's subscription can be updated. It
 * reads the purchase token, purchase id and optional location from private preferences. It calls
 * the server only when both purchase values and the session token are non-empty. A returned user
 * replaces the current one, is saved, and triggers the same login broadcast the login worker
 * sends. AgoraLoginFromTokenWorker schedules this worker once the account has loaded.
 */
package fr.fentefen.lefigarov3.data.workers

import android.content.Context
import android.text.TextUtils

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import fr.fenbelix.crosswords.data.model.agora.helper.PurchaseData
import fr.fenbelix.crosswords.data.model.agora.helper.PurchaseInnerData

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.communication.AgoraRestClient

class AgoraSubscriptionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {

        val settings = applicationContext.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
        val purchaseToken = settings.getString("fr.fenbelix.crosswords.prefs_save.subscription_token", "")
        val purchaseDateKey = settings.getString("fr.fenbelix.crosswords.prefs_save.subscription_id", "")
        val purchaseLocationKey = settings.getString("fr.fenbelix.crosswords.prefs_save.subscription_location", null)
        // TextUtils.isEmpty is true for null, so passing this check guarantees both strings are
        // non-null and the !! below cannot throw.
        if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(purchaseDateKey)) {
            if (!TextUtils.isEmpty(Commons.sAgoraToken)) {

                val innerData = PurchaseInnerData(null, purchaseLocationKey)

                val data = PurchaseData(purchaseToken!!, purchaseDateKey!!, "fr.fenbelix.crosswords", innerData)
                val requestUser = AgoraRestClient.REST_PRIME?.sendPurchaseToken("Bearer " + Commons.sAgoraToken, data.requestBody)
                val response = requestUser?.execute()
                if (response != null && response.body() != null) {
                    Commons.user = response.body()!!.userModel
                    Utils.saveUser(applicationContext)
                    Stats.setGlobalProperties(applicationContext)
                    AgoraLoginFromTokenWorker.sendLoginRequestResult(applicationContext)
                }
            }
        }
        // Returns success even when nothing was sent or the server call failed, so there is no
        // automatic retry.
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val workRequest: WorkRequest =
                OneTimeWorkRequest.Builder(AgoraSubscriptionWorker::class.java)
                    .build()
            WorkManager.getInstance().enqueue(workRequest)
        }
    }

}
