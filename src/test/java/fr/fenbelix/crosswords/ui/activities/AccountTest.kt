package fr.fenbelix.crosswords.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import ffr.fenbelix.crosswords.data.model.agora.helper.UserMeResponse
import fr.fenbelix.crosswords.AgoraCommons
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.PremiumSubscription
import fr.fenbelix.crosswords.data.model.User
import fr.fenbelix.crosswords.data.model.agora.helper.PurchaseData
import fr.fenbelix.crosswords.data.workers.CheckSubscriptionWorker
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.communication.AgoraRestClient
import fr.fentefen.lefigarov3.data.workers.AgoraLoginFromTokenWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.account.AccountServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The account and premium jobs, from the app's start, against the account stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One server for every test: accounts and links made by earlier tests stay, which is why new
     * names end in nanoTime.
     */
    private val server = AccountServer.running
    /**
     * The account site's session cookie, carried from one redirect() call to the next as the
     * WebView would.
     */
    private var cookie = ""

    @Before fun newUser() {
        // Each test starts signed out, without premium and with no purchase left in the billing
        // client.
        Commons.user = null
        Commons.isPremiumFromSubscription = false
        BillingClient.reset()
    }

    @Test fun purchaseOnThePaywallUnlocksPremiumAndLinksTheAccount() {
        val main = start()
        val paywall = openPaywall(main)
        val features = paywall.findViewById<ViewGroup>(R.id.new_premium_feature_items)
        // The plus card is selected at first; its plan enables 6 of the 7 features.
        assertTrue(paywall.findViewById<View>(R.id.new_premium_plus_card).isSelected)
        assertEquals(7 to 6, features.childCount to enabledFeatures(features))
        paywall.findViewById<View>(R.id.new_premium_extra_card_clickable).performClick()
        // The extra card enables all 7.
        assertEquals(7, enabledFeatures(features))
        assertEquals(paywall.getString(R.string.new_premium_subscribe_new, paywall.getString(R.string.new_premium_extra_price)),
            paywall.findViewById<TextView>(R.id.new_premium_subscribe).text)
        paywall.findViewById<View>(R.id.new_premium_subscribe).performClick()
        // Subscribing while signed out buys nothing: the paywall stays open and the user isn't
        // premium.
        assertFalse(paywall.isFinishing || Utils.isPremium())
        paywall.findViewById<View>(R.id.new_premium_login).performClick()
        // The login link opens the sign-in page, and signIn goes through it as marie.
        signIn(AppRun.follow()!!, marie)
        assertFalse(paywall.isFinishing)

        // The paywall closes only once the billing client reports the purchase of the chosen plan.
        BillingClient.completePurchase(purchase(PremiumSubscription.EXTRA.subscriptionId, "token-extra"))
        assertTrue(paywall.isFinishing && Utils.isPremium() && prefs(main).getBoolean("$PREFS.premium_from_subscription", false))
        assertEquals("token-extra", prefs(main).getString("$PREFS.subscription_token", null))
        // The app acknowledged the purchase with the store.
        assertTrue(Commons.billingClient!!.queryPurchases(BillingClient.SkuType.SUBS).purchasesList!!.single().isAcknowledged)
        // The account's new offer comes back with the LOGIN broadcast, which refreshes Settings.
        waitFor { main.findViewById<View>(R.id.crosswords_settings_premium_layout).visibility == View.GONE && Commons.user?.premiumLevel == 3 }
        // The server linked the purchase token to the signed-in account.
        assertEquals("marie", server.linked["token-extra"]!!.username)
    }

    @Test fun limitedPremiumUserWritesToTheContact() {
        val main = AppRun.start()
        // paul's account holds a limited premium, so the premium info row is hidden.
        signIn(settingsRow(main, R.id.crosswords_settings_user_login), mapOf("username" to "paul", "password" to "mots-fleches"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_settings_premium_info_layout).visibility)
        main.findViewById<View>(R.id.crosswords_settings_limited_premium_info).performClick()
        val limited = AppRun.follow()!!
        limited.findViewById<View>(R.id.limited_premium_button).performClick()
        // The button starts a chooser; the mail intent sits in its EXTRA_INTENT.
        val mail = shadowOf(limited).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("subscriptions@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The mail ends with the user's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Commons.user!!.id))
    }

    @Test fun registrationFromSettingsShowsTheNewUser() {
        val main = AppRun.start()
        val account = "joueur" + System.nanoTime()
        signIn(settingsRow(main, R.id.crosswords_settings_user_create), mapOf("username" to account, "email" to "$account@mail.example", "password" to "pw"))
        assertEquals(account, main.findViewById<TextView>(R.id.crosswords_settings_user_name).text)
        assertEquals("$account@mail.example", main.findViewById<TextView>(R.id.crosswords_settings_user_mail).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_settings_user_login_layout).visibility)
        assertTrue(prefs(main).getString("$PREFS.user_data_new", "")!!.contains(account))
    }

    @Test fun logoutFromSettingsForgetsTheUser() {
        val main = AppRun.start()
        signIn(settingsRow(main, R.id.crosswords_settings_user_login), marie)
        assertEquals("marie", Commons.user!!.username)
        main.findViewById<View>(R.id.crosswords_settings_user_logout).performClick()
        // Logout clears the user and the token both in memory and in the prefs.
        assertTrue(Commons.user == null && Commons.sAgoraToken == null && prefs(main).getString("$PREFS.agora_token", null) == null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.crosswords_settings_user_login_layout).visibility)
        val logout = AppRun.follow()!!
        // The logout page follows the site's redirect and then closes.
        redirect(logout)
        assertTrue(logout.isFinishing)
    }

    @Test fun rotatedLoginAndLogoutPagesKeepOneWebView() {
        for (page in listOf(LoginWebViewActivity::class.java, LogoutWebViewActivity::class.java))
            // recreate() rebuilds the activity as a rotation would; a fragment added again on
            // recreation would make the count 2.
            assertEquals(1, Robolectric.buildActivity(page, Intent(RuntimeEnvironment.getApplication(), page)).setup().recreate().get().supportFragmentManager.fragments.size)
    }

    @Test fun purchaseWithoutAccountCreatesTheAccountForIt() {
        val main = start()
        openPaywall(main)
        // Bought while signed out: the app then opens the purchase's page so that an account can
        // be attached.
        BillingClient.completePurchase(purchase(PremiumSubscription.PLUS.subscriptionId, "token-plus"))
        val account = "abonne" + System.nanoTime()
        signInOnPurchasePage(AppRun.follow()!!, mapOf("username" to account, "email" to "$account@mail.example", "password" to "pw"))
        assertEquals(account to 2, Commons.user!!.username to Commons.user!!.premiumLevel)
        assertEquals(account, server.linked["token-plus"]!!.username)

        // Logged out, the subscriber is sent back to the purchase's page, which signs in its owner alone.
        main.findViewById<View>(R.id.crosswords_settings_user_logout).performClick()
        redirect(AppRun.follow()!!)
        main.findViewById<View>(R.id.crosswords_settings_user_login).performClick()
        // Counted before, so the refused form is shown to create no account.
        val accounts = server.accounts.size
        // The other user's form is posted first and gets the page back with status 200; then the
        // owner signs in.
        signInOnPurchasePage(AppRun.follow()!!, mapOf("username" to account, "password" to "pw"), mapOf("username" to "autre" + System.nanoTime(), "password" to "pw"))
        assertEquals(accounts, server.accounts.size)
        assertEquals(account, server.linked["token-plus"]!!.username)
        waitFor { main.findViewById<TextView>(R.id.crosswords_settings_user_name).text == account }
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_settings_premium_layout).visibility)
    }

    /** The purchase check, tried with the app's own client: a token the store never sold gets no transaction id and no premium. */
    @Test fun purchaseTheStoreNeverSoldIsRefused() {
        val main = start()
        signIn(settingsRow(main, R.id.crosswords_settings_user_login), mapOf("username" to "paul", "password" to "mots-fleches"))
        // A token that was never completed through the billing client.
        val madeUp = PurchaseData("token-made-up", PremiumSubscription.EXTRA.subscriptionId, "fr.fenbelix.crosswords", null)
        // A token for the app's client alone, with no user signed in.
        val client = AgoraRestClient.REST_CONNECT!!.getCreateAccountToken(AgoraCommons.clientId, AgoraCommons.secretId).execute().body()!!.token
        assertEquals(400, AgoraRestClient.REST_PRIME!!.playValidation("Bearer $client", madeUp.requestBody).execute().code())
        assertEquals(400, AgoraRestClient.REST_PRIME!!.sendPurchaseToken("Bearer ${Commons.sAgoraToken}", madeUp.requestBody).execute().code())
        // paul's level stays at 1.
        assertEquals(1, AgoraRestClient.REST_USER!!.getAccountInfo("Bearer ${Commons.sAgoraToken}").execute().body()!!.userModel.premiumLevel)
    }

    @Test fun storePurchaseIsCheckedAfterBillingSetup() {
        // Completed before the start, so only the check after billing setup can find it.
        BillingClient.completePurchase(purchase(PremiumSubscription.PLUS.subscriptionId1, "token-earlier"))
        val main = start()
        assertTrue(Commons.billingClient!!.queryPurchases(BillingClient.SkuType.SUBS).purchasesList!!.single().isAcknowledged)
        assertTrue(Commons.isPremiumFromSubscription && prefs(main).getBoolean("$PREFS.premium_from_subscription", false))
        assertEquals("token-earlier", prefs(main).getString("$PREFS.subscription_token", null))
        main.findViewById<View>(R.id.bottom_bar_settings).performClick()
        AppRun.idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.crosswords_settings_premium_layout).visibility)
        main.findViewById<View>(R.id.crosswords_settings_user_create).performClick()
        // Holding a store subscription, account creation starts LoginCreateSubscriptionActivity.
        assertEquals(LoginCreateSubscriptionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun expiredTokenIsRefreshedBeforeTheUserIsFetched() {
        val main = AppRun.start()
        signIn(settingsRow(main, R.id.crosswords_settings_user_login), marie)
        val expired = Commons.sAgoraToken
        // Two hours on the server's clock make the saved token expired.
        server.advanceClock(Duration.ofHours(2))
        // Cleared so that waitFor only passes once the worker has fetched the user again.
        Commons.user = null
        AgoraLoginFromTokenWorker.scheduleWork()
        waitFor { Commons.user != null }
        assertNotEquals(expired, Commons.sAgoraToken)
        assertEquals(Commons.sAgoraToken, prefs(main).getString("$PREFS.agora_token", null))
    }

    @Test fun premiumLevelsFollowTheOffers() {
        fun level(offers: String, isPremium: Boolean = false) = Commons.sGson.fromJson(
            """{"user":{"id":"u","email":"e@mail.example","username":"u","is_premium":$isPremium},"offers":[$offers]}""",
            UserMeResponse::class.java).userModel.premiumLevel
        // "access" gives 1, adding "premium_plus" gives 3, no offer with is_premium gives 2, and
        // an unknown slug gives 0.
        assertEquals(listOf(0, 1, 3, 2, 0), listOf(level(""), level("""{"slug":"access"}"""),
            level("""{"slug":"access"},{"slug":"premium_plus"}"""), level("", true), level("""{"slug":"other"}""")))
        Commons.user = User("u", 1, "e@mail.example", null, null, "u", 1)
        // Level 1 doesn't count as premium; level 2 does.
        assertFalse(Utils.isPremium())
        Commons.user = User("u", 1, "e@mail.example", null, null, "u", 2)
        assertTrue(Utils.isPremium())
    }

    @Test fun onlyThePurchaseOfTheChosenPlanUnlocks() {
        val main = start()
        val paywall = openPaywall(main)
        // EXTRA isn't the plan selected on the paywall, so the purchase unlocks nothing.
        BillingClient.completePurchase(purchase(PremiumSubscription.EXTRA.subscriptionId, "token-other-plan"))
        assertFalse(paywall.isFinishing || Utils.isPremium())
        paywall.findViewById<View>(R.id.new_premium_solo_card_clickable).performClick()
        BillingClient.completePurchase(purchase(PremiumSubscription.SOLO.subscriptionId, "token-solo"))
        assertTrue(paywall.isFinishing && Utils.isPremium())
        // A solo plan stays with the store's account: nothing is kept to link it to an account.
        assertEquals(null, prefs(main).getString("$PREFS.subscription_token", null))
        // No activity is started to link an account.
        assertEquals(null, shadowOf(paywall).nextStartedActivity)
    }

    @Test @Config(qualifiers = "sw600dp")
    fun tabletCardsListTheFeaturesOfTheirPlans() {
        val paywall = openPaywall(AppRun.start())
        // On a tablet each card lists its plan's features, 1, 6 and 7 in the order of values(),
        // and the single list stays empty.
        assertEquals(listOf(1, 6, 7), PremiumSubscription.values().map { paywall.findViewById<ViewGroup>(it.tabletItemsId).childCount })
        assertEquals(0, paywall.findViewById<ViewGroup>(R.id.new_premium_feature_items).childCount)
    }

    @Test fun refusedCodeHidesTheSpinner() {
        val page = AppRun.follow(Intent(RuntimeEnvironment.getApplication(), LoginCreateSubscriptionActivity::class.java))!!
        val web = page.findViewById<WebView>(R.id.web_view)
        // The login address shows the spinner and loads the authorization page, whose address
        // carries a state.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "examplegames://oauth/login")
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.spinner).visibility)
        val state = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("state")
        // The state is passed back unchanged, so only the code can be what gets refused.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "examplegames://oauth/callback?code=unknown&state=$state")
        waitFor { page.findViewById<View>(R.id.spinner).visibility == View.GONE }
        // After the refusal the page stays open.
        assertFalse(page.isFinishing)
    }

    /** Starts the app and lets the store's check after billing setup end, so that it can't meet a purchase made later. */
    private fun start(): Activity {
        val main = AppRun.start()
        // Every CheckSubscriptionWorker run has to be finished; a run still going could find a
        // purchase completed later in the test.
        waitFor { WorkManager.getInstance(main).getWorkInfosByTag(CheckSubscriptionWorker::class.java.name).get().all { it.state.isFinished } }
        return main
    }

    private fun openPaywall(main: Activity) = settingsRow(main, R.id.crosswords_settings_premium_info)

    private fun enabledFeatures(features: ViewGroup) = (0 until features.childCount).count { features.getChildAt(it).findViewById<View>(R.id.new_premium_feature_text).isEnabled }

    private fun purchase(sku: String, token: String) =
        Purchase("""{"productId":"$sku","purchaseToken":"$token","orderId":"GPA.$token","purchaseTime":1}""", "signature")

    /** Opens Settings and clicks [row]; returns the screen it starts. */
    private fun settingsRow(main: Activity, row: Int): Activity {
        main.findViewById<View>(R.id.bottom_bar_settings).performClick()
        AppRun.idle()
        main.findViewById<View>(row).performClick()
        return AppRun.follow()!!
    }

    /** Goes through the sign-in pages of [page] with [form], after [onPage] once the form's page is loaded; returns once the page has closed. */
    private fun signIn(page: Activity, form: Map<String, String>, onPage: () -> Unit = {}) {
        // The first redirect gets to the form's page, the form's post is redirected, and the last
        // redirect leads back to the app.
        redirect(page)
        onPage()
        redirect(page, form)
        redirect(page)
        waitFor { page.isFinishing }
    }

    /** Goes through the purchase's page that [page] opens: [refused] (if any) gets the page again, then [form] signs in. */
    private fun signInOnPurchasePage(page: Activity, form: Map<String, String>, refused: Map<String, String>? = null) {
        assertTrue(page is LoginCreateSubscriptionActivity)
        signIn(page, form) {
            // The form's page is the one whose address carries a trans_id.
            waitFor { shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.contains("extension/app?trans_id=") }
            // Status 200: the site answers with the page again and no redirect.
            refused?.let { redirect(page, it, 200) }
        }
    }

    /** Sends [form] (if any) to the page that [page]'s WebView loads, and hands its WebViewClient the address the site redirects to. */
    private fun redirect(page: Activity, form: Map<String, String>? = null, status: Int = 302) {
        val web = page.findViewById<WebView>(R.id.web_view)
        val connection = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        // Redirects aren't followed, so the Location can be handed to the WebViewClient as the
        // WebView would see it.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cookie", cookie)
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Values are URL-encoded and keys are sent as they are.
            connection.outputStream.use { out -> out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        }
        assertEquals(status, connection.responseCode)
        // Only a 302 has a Location to hand on.
        if (status != 302) return
        // Only the name=value part is kept; the attributes after ';' aren't sent back.
        connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
        // true: the client handles the address itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, connection.getHeaderField("Location")))
    }

    private fun prefs(context: Context) = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "fr.fenbelix.crosswords.prefs_save"
        val marie = mapOf("username" to "marie", "password" to "grille-du-jour")
    }

    /** Runs the main looper until [done], while the app's background work and the server answer. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 20 seconds; check throws with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Sleeping before each looper run gives the server's threads and the workers time to
            // answer.
            Thread.sleep(20)
            AppRun.idle()
        }
    }
}
