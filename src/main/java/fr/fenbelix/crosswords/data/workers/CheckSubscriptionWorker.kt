/*
 * Refreshes subscription state from the billing client in the background. It reloads product
 * details into Commons.skuDetails and finds the first purchased subscription. It then saves the
 * premium flag, token and product id in shared preferences and acknowledges the purchase if
 * needed. The token saved by the previous run is compared with the new one to detect a change. On
 * a change it sends a local broadcast and, for non-SOLO plans with a logged-in user, schedules
 * AgoraSubscriptionWorker. Commons.billingClient and Commons.canMakePurchase must be set before
 * the job runs, or it does nothing.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.PremiumSubscription
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.workers.AgoraSubscriptionWorker

class CheckSubscriptionWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    override fun doWork(): Result {
        // Without a billing client or purchase permission the job still reports success, so
        // WorkManager does not retry it.
        if (Commons.billingClient != null && Commons.canMakePurchase) {
            try {
                val skuList = listOf(
                    PremiumSubscription.SOLO.subscriptionId1,
                    PremiumSubscription.SOLO.subscriptionId2,
                    PremiumSubscription.PLUS.subscriptionId1,
                    PremiumSubscription.PLUS.subscriptionId2,
                    PremiumSubscription.EXTRA.subscriptionId1,
                    PremiumSubscription.EXTRA.subscriptionId2
                )
                val params =
                    SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                // The callback runs asynchronously, so the product map may change after doWork has
                // returned. A null list keeps the previous map.
                Commons.billingClient?.querySkuDetailsAsync(
                    params.build()
                ) { billingResult, skuDetailsList ->
                    if (skuDetailsList != null) {
                        Commons.skuDetails.clear()
                        for (skuDetails in skuDetailsList) {
                            skuDetails?.let {
                                Commons.skuDetails.put(it.sku, it)
                            }
                        }
                    }
                }
                val preferences =
                    applicationContext.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                // This is the token stored by the previous run, read before the new one is written
                // below.
                val expectedToken: String? = preferences.getString(
                    "fr.fenbelix.crosswords.prefs_save.subscription_token",
                    null
                )
                // Reset first, so a run that finds no purchased subscription leaves the flag
                // false.
                Commons.isPremiumFromSubscription = false
                val purchasesList =
                    Commons.billingClient?.queryPurchases(BillingClient.SkuType.SUBS)?.purchasesList
                var purchase: Purchase? = null
                var purchaseToken: String? = null
                var purchaseId: String? = null
                purchasesList?.let {
                    for (p in purchasesList) {
                        // Only the first purchased entry with a token counts, and pending
                        // purchases are skipped.
                        if (p?.purchaseToken != null && p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            purchase = p
                            purchaseToken = p.purchaseToken
                            purchaseId = p.sku
                            Commons.isPremiumFromSubscription = true
                            break
                        }
                    }
                }
                preferences.edit()
                    .putBoolean("fr.fenbelix.crosswords.prefs_save.premium_from_subscription", Commons.isPremiumFromSubscription)
                    .apply()
                // A SOLO purchase leaves the stored token and id as they were. Other results
                // overwrite both with this run's values.
                if (!PremiumSubscription.SOLO.isThisSubscription(purchaseId)) {
                    preferences.edit().putString(
                        "fr.fenbelix.crosswords.prefs_save.subscription_token", purchaseToken
                    ).putString(
                        "fr.fenbelix.crosswords.prefs_save.subscription_id", purchaseId
                    ).apply()
                }
                // A token change covers a new, removed or switched subscription. The broadcast
                // fires even when the Agora sync is skipped.
                if (purchaseToken != expectedToken) {
                    if (PremiumSubscription.SOLO.isThisSubscription(
                            purchaseId
                        ).not() && !purchaseToken.isNullOrEmpty() && Commons.user != null
                    ) {
                        // update subscription data on Agora server
                        AgoraSubscriptionWorker.scheduleWork()
                    }
                    val localIntent = Intent()
                    localIntent.action =
                        "fenbelix.action.SUBSCRIPTION_PREMIUM_CHANGED"
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
                }
                // Recomputes the analytics user properties after the premium flag has been
                // updated.
                Stats.setGlobalProperties(applicationContext)
                if (purchase != null) {
                    // An unacknowledged subscription is acknowledged asynchronously, and the
                    // callback does not check the result.
                    if (!purchase!!.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase!!.purchaseToken)
                        Commons.billingClient?.acknowledgePurchase(
                            acknowledgePurchaseParams.build()
                        ) {
                            Log.d("", "")
                        }
                    }
                }
            } catch (exc: Exception) {
                // Any billing or preference error is passed to Utils.handleException, and the job
                // still returns success.
                Utils.handleException(exc)
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * Each call enqueues a new one-time run with no unique name, so repeated calls can queue
         * several checks.
         */
        fun scheduleWork() {
            val workRequest = OneTimeWorkRequest.Builder(CheckSubscriptionWorker::class.java).build()
            WorkManager.getInstance().enqueue(workRequest)
        }
    }
}
