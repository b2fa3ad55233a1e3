/*
 * Shows the premium subscription plans, lets the user pick one and runs a Play Billing purchase
 * for it. onCreate builds its own BillingClient, and that client's purchase listener handles the
 * result. The listener logs success or cancellation, stores the token and marks the user premium,
 * then schedules a worker or opens a login screen, acknowledges the purchase and closes. Card
 * clicks go through onCardSelected, which sets currentSelection; handleSubscriptionFlow and the
 * listener both read it. A shared Bundle carries the attempt's analytics parameters into the
 * result events. A local broadcast receiver, live between onStart and onStop, closes the screen
 * once a login makes the user premium.
 */
package fr.fenbelix.crosswords.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.card.MaterialCardView

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.PremiumSubscription
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.workers.AgoraSubscriptionWorker

class PremiumSubscribeActivity : AppCompatActivity(), View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Created in onCreate, and ended and cleared in onDestroy; the purchase listener also uses it
     * to acknowledge purchases.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set true only when billing setup finishes with OK, and set false again on disconnect.
     */
    private var canMakePurchase: Boolean = false
    /**
     * Defaults to PLUS, which initialSelection keeps when the configuration names no known plan.
     */
    private var currentSelection = PremiumSubscription.PLUS
    private var location = DEFAULT_LOCATION
    /**
     * gameType also falls back to DEFAULT_LOCATION, "Other".
     */
    private var gameType = DEFAULT_LOCATION

    /**
     * Filled by handleSubscriptionFlow and reused by the purchase listener, so SubscribeSuccess
     * and SubscribeFailure carry the offer, location and gameType of the last attempt; it is empty
     * if no attempt was made.
     */
    private val bundle = Bundle()

    private val feedbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reacts to the login broadcast only when Utils.isPremium() is true at that moment; a
            // login without premium leaves the screen open.
            if ("fenbelix.action.LOGIN" == intent.action && Utils.isPremium()
            ) {
                finish()
            }
        }
    }

    companion object {
        const val DEFAULT_LOCATION = "Other"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_subscribe)
        if (savedInstanceState == null) {
            onNewIntent(intent)
        } else {
            getData(savedInstanceState)
        }

        // Set up the purchase flow
        billingClient = BillingClient.newBuilder(this)
                .setListener { billingResult, purchases ->
                    if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Only a user cancel is logged; other error codes fall through both
                        // branches and do nothing.
                        Stats.logActionEvent(this@PremiumSubscribeActivity, "SubscribeFailure", bundle)
                    } else if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                        // Only the purchase whose sku matches the plan selected at callback time
                        // is handled; if none matches, the callback ends silently.
                        val myPurchase = purchases.find {
                            it?.sku == currentSelection.subscriptionId
                        } ?: return@setListener

                        // Pending purchases, which enablePendingPurchases below allows, stop here,
                        // so this callback stores and acknowledges nothing for them.
                        if (myPurchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                            return@setListener
                        }

                        Stats.logActionEvent(this@PremiumSubscribeActivity, "SubscribeSuccess", bundle)
                        Adjust.trackEvent(AdjustEvent("<ADJUST_SUBSCRIBE_SUCCESS_TOKEN>"))

                        Utils.sendAdjustSubscription(myPurchase)
                        Commons.isPremiumFromSubscription = true

                        val sharedPrefs = getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                        // With a null or empty token the success is still logged and the in-memory
                        // premium flag set, but nothing is saved or acknowledged and the screen
                        // stays open.
                        if (myPurchase.purchaseToken != null && myPurchase.purchaseToken.isNotEmpty()) {
                            sharedPrefs.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.premium_from_subscription", true).apply()
                            val isSoloSubscription = PremiumSubscription.SOLO.isThisSubscription(myPurchase.sku)
                            // SOLO purchases only set the saved premium flag; every other plan
                            // also saves its token, its sku and the location that opened this
                            // screen.
                            if (!isSoloSubscription) {
                                sharedPrefs.edit().putString("fr.fenbelix.crosswords.prefs_save.subscription_token", myPurchase.purchaseToken)
                                        .putString("fr.fenbelix.crosswords.prefs_save.subscription_id", myPurchase.sku)
                                        .putString("fr.fenbelix.crosswords.prefs_save.subscription_location", location)
                                        .apply()

                                // If the user is logged in, schedule the work to send the subscription to Agora
                                if (Commons.user != null) {
                                    AgoraSubscriptionWorker.scheduleWork()
                                } else {
                                    // Otherwise show the login create activity for Agora subscription
                                    ActivityHelper.openLoginCreateSubscriptionActivity(this@PremiumSubscribeActivity, location)
                                }
                            }

                            Stats.setGlobalProperties(this@PremiumSubscribeActivity)

                            // Google Play Billing refunds new purchases that are never
                            // acknowledged; purchases that are already acknowledged are skipped.
                            if (!myPurchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(myPurchase.purchaseToken)
                                billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                                    Log.d("", "")
                                }
                            }

                            // Closes after a purchase that has a token, without waiting for the
                            // acknowledgement callback.
                            finish()

                        }
                    }
                }.enablePendingPurchases()
                .build()

        // The connection completes asynchronously, so canMakePurchase stays false until
        // onBillingSetupFinished reports OK.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                canMakePurchase = false
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    canMakePurchase = true
                }
            }
        })

        findViewById<View>(R.id.new_premium_close).setOnClickListener(this)
        findViewById<View>(R.id.new_premium_subscribe).setOnClickListener(this)
        findViewById<View>(R.id.new_premium_login).setOnClickListener(this)

        findViewById<View>(R.id.new_premium_solo_card_clickable).setOnClickListener(this)
        findViewById<View>(R.id.new_premium_plus_card_clickable).setOnClickListener(this)
        findViewById<View>(R.id.new_premium_extra_card_clickable).setOnClickListener(this)

        // Runs after setContentView because it looks up the cards, feature lists and subscribe
        // button in the layout.
        initialSelection()
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is destroyed.
        billingClient?.endConnection()
        billingClient = null
        super.onDestroy()
    }

    /**
     * Missing extras fall back to "Other" for both; for example, an intent with no "game_type"
     * extra gives gameType "Other".
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        location = intent?.getStringExtra("location") ?: DEFAULT_LOCATION
        gameType = intent?.getStringExtra("game_type") ?: DEFAULT_LOCATION
    }

    /**
     * Reads the same keys from a restored bundle, with the same "Other" fallback.
     */
    private fun getData(data: Bundle?) {
        location = data?.getString("location", DEFAULT_LOCATION) ?: DEFAULT_LOCATION
        gameType = data?.getString("game_type", DEFAULT_LOCATION) ?: DEFAULT_LOCATION
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("fenbelix.action.LOGIN")
        }
        // Registered on every start and removed in onStop, so the receiver can close the screen
        // only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(feedbackReceiver, filter)

        enableImmersiveMode()

        // Logged on each onStart, so returning to this screen logs another PremiumSubscribeView.
        sendStat()
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedbackReceiver)
    }

    /**
     * Restores the full-screen flags on return from an activity started here, such as the login
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        enableImmersiveMode()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.new_premium_close -> {
                onBackPressed()
            }

            R.id.new_premium_subscribe -> {
                handleSubscriptionFlow()
            }

            R.id.new_premium_login -> {
                ActivityHelper.openLoginWebViewActivity(this, false, "extension")
            }

            R.id.new_premium_solo_card_clickable -> {
                onCardSelected(PremiumSubscription.SOLO)
            }

            R.id.new_premium_plus_card_clickable -> {
                onCardSelected(PremiumSubscription.PLUS)
            }

            R.id.new_premium_extra_card_clickable -> {
                onCardSelected(PremiumSubscription.EXTRA)
            }
        }
    }

    /**
     * Reapplies immersive mode when a dialog that reports to this listener is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        enableImmersiveMode()
    }

    private fun handleSubscriptionFlow() {
        // Gated on the shared Commons billing state; if either value is missing, the tap does
        // nothing and nothing is logged.
        if (Commons.billingClient == null || !Commons.canMakePurchase) {
            return
        }

        // Cleared first so keys from an earlier attempt are not carried over.
        bundle.clear()
        bundle.putString("offer", currentSelection.subscriptionId)
        bundle.putString("location", location)
        bundle.putString("gameType", gameType)
        Stats.logActionEvent(this, "AttemptSubscription", bundle)
        Adjust.trackEvent(AdjustEvent("<ADJUST_ATTEMPT_SUBSCRIPTION_TOKEN>"))

        // Without cached SkuDetails for the selected id the flow is not launched, although the
        // attempt has already been logged.
        Commons.skuDetails[currentSelection.subscriptionId] ?: return

        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(Commons.skuDetails[currentSelection.subscriptionId]!!)
                .build()
        // The outcome is delivered to the purchase listener built in onCreate.
        billingClient?.launchBillingFlow(this, flowParams)
    }

    private fun sendStat() {
        val bundle = Bundle()
        bundle.putString("location", location)
        Stats.logScreenEvent(this, "PremiumSubscribeView", bundle)
    }

    private fun initialSelection() {
        // The first plan whose id equals the configured default wins; otherwise the PLUS default
        // in currentSelection is drawn.
        var selectionMade = false
        // Check if a subscription plan is indicated in the configuration
        for (subscription in PremiumSubscription.values()) {
            if (subscription.id == Commons.configuration.defaultSubscriptionPlan) {
                onCardSelected(subscription)
                selectionMade = true
                break
            }
        }

        if (!selectionMade) {
            // If no valid subscription plan is indicated in the configuration
            // select the default one. See the currentSelection
            onCardSelected(currentSelection)
        }

        // On tablets each plan's own container is filled. The texts come from currentSelection's
        // array, and each plan shows only its first itemsEnabled entries; for example,
        // itemsEnabled 3 with five texts gives three rows.
        if (resources.getBoolean(R.bool.is_tablet)) {
            val inflater = LayoutInflater.from(this)
            for (subscription in PremiumSubscription.values()) {
                val parent = findViewById<ViewGroup>(subscription.tabletItemsId)
                parent.removeAllViews()
                resources.getStringArray(currentSelection.arrayTextId)
                        .forEachIndexed { index, s ->
                            if (index >= subscription.itemsEnabled) {
                                return@forEachIndexed
                            }
                            val itemView = inflater.inflate(R.layout.view_new_premium_feature, parent, false)
                            itemView.findViewById<TextView>(R.id.new_premium_feature_text).text = s
                            parent.addView(itemView)
                        }
            }
        }
    }

    private fun onCardSelected(premiumSubscription: PremiumSubscription) {
        currentSelection = premiumSubscription

        // On phones one shared list is rebuilt with every text of the selected plan, and rows past
        // itemsEnabled stay visible but disabled; for example, itemsEnabled 2 with four texts
        // enables rows 0 and 1 only.
        if (!resources.getBoolean(R.bool.is_tablet)) {
            val parent = findViewById<ViewGroup>(R.id.new_premium_feature_items)
            val inflater = LayoutInflater.from(this)
            parent.removeAllViews()
            resources.getStringArray(currentSelection.arrayTextId)
                    .forEachIndexed { index, s ->
                        val itemView = inflater.inflate(R.layout.view_new_premium_feature, parent, false)
                        itemView.findViewById<TextView>(R.id.new_premium_feature_text).text = s

                        itemView.findViewById<View>(R.id.new_premium_feature_text).isEnabled = index < currentSelection.itemsEnabled
                        itemView.findViewById<View>(R.id.new_premium_feature_gfx).isEnabled = index < currentSelection.itemsEnabled

                        parent.addView(itemView)
                    }
        }

        // The button label embeds the price string of the selected plan.
        findViewById<TextView>(R.id.new_premium_subscribe).text = getString(R.string.new_premium_subscribe_new, getString(currentSelection.priceId))
        // Every card is restyled, so only the selected one shows the selected stroke and
        // background.
        for (subscription in PremiumSubscription.values()) {
            val card = findViewById<MaterialCardView>(subscription.cardId)
            card.isSelected = subscription == currentSelection
            card.strokeColor = Utils.getColor(resources, if (subscription == currentSelection) R.color.new_premium_selected_stroke else R.color.new_premium_not_selected_stroke)
            card.setCardBackgroundColor(Utils.getColor(resources, if (subscription == currentSelection) R.color.new_premium_selected_background else R.color.new_premium_not_selected_background))
        }
    }

    private fun enableImmersiveMode() {
        if (Utils.hasKitKat()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
