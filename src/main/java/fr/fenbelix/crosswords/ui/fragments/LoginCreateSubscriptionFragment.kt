/*
 * Hosts a WebView that first logs the user out of the Agora publisher site, then opens its
 * subscription-creation page, then runs an OAuth authorization-code login. onCreateView starts two
 * paths at once: the logout page load, and a REST chain (getToken, then getTransactionId) that
 * validates the stored Play purchase. possiblyMoveForward opens the creation page only after both
 * the logout redirect (isLogout) and a transaction id have arrived, whichever comes second. The
 * site's redirect to the login URI starts OAuth with a random state, and LoginTokenCallback
 * exchanges the returned code. A LOGIN local broadcast, listened for between onStart and onStop,
 * logs a stats event and finishes the activity once Commons.user is non-null.
 */
package fr.fenbelix.crosswords.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fr.fenbelix.crosswords.AgoraCommons
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.agora.helper.PlayValidationResponse
import fr.fenbelix.crosswords.data.model.agora.helper.PurchaseData
import fr.fenbelix.crosswords.data.model.agora.helper.PurchaseInnerData
import fr.fenbelix.crosswords.data.model.agora.helper.TokenResponse
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fentefen.lefigarov3.communication.AgoraRestClient

import org.apache.commons.lang3.RandomStringUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.security.SecureRandom

class LoginCreateSubscriptionFragment : BaseFragment() {
    /**
     * Created in onCreateView and cast without a null check in onStart and onStop, so onCreateView
     * must run before those callbacks.
     */
    private var feedbackReceiver: BroadcastReceiver? = null

    private var webView: WebView? = null
    /**
     * Bearer token from getToken; it is used only to authorize the play validation request.
     */
    private var agoraToken: String? = null
    /**
     * A non-empty value is one of the two conditions possiblyMoveForward needs.
     */
    private var transactionId: String? = null
    /**
     * Saved in instance state, sent inside PurchaseInnerData, and added to the LoginUser stats
     * bundle.
     */
    private var location: String? = null

    /**
     * Set when the WebView is sent to the bare publisherUrl, which the code treats as the end of
     * the logout load started in onCreateView.
     */
    private var isLogout = false

    /**
     * Only location is kept; the token and transaction id are fetched again because onCreateView
     * calls getToken on every view creation.
     */
    override fun saveState(outState: Bundle?) {
        outState?.run {
            putString("location", location)
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        with(savedInstanceState) {
            location = this?.getString("location")
        }
    }

    /**
     * Reads location from savedInstanceState through restoreState; a null bundle leaves location
     * null.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_login_webview, container, false)

        root.findViewById<View>(R.id.backButton).setOnClickListener { lifecycleActivity?.onBackPressed() }

        webView = root.findViewById<WebView>(R.id.web_view)?.also {
            it.settings?.javaScriptEnabled = true
            it.webChromeClient = WebChromeClient()
            it.settings?.userAgentString = "Mozilla/5.0 Google"
        }

        feedbackReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Any other action, a null user or a detached activity makes the broadcast a
                    // no-op.
                    if (intent.action == "fenbelix.action.LOGIN" && Commons.user != null && lifecycleActivity != null) {
                        val bundle = Bundle()
                        bundle.putString("location", location)

                        Stats.logActionEvent(context, "LoginUser", bundle)

                        lifecycleActivity!!.finish()
                    }
                }
            }

        webView?.webViewClient = object : WebViewClient() {
            // OAuth state for the current login attempt; it starts empty, and callbacks with an
            // empty state are rejected, so a callback before any login redirect is ignored.
            var state = ""

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Once the fragment's view is gone or it is detached, every URL falls back to
                // default loading.
                if (this@LoginCreateSubscriptionFragment.view == null || lifecycleActivity == null) {
                    return super.shouldOverrideUrlLoading(view, url)
                }

                // Only an exact match counts; the URL is consumed so the WebView stays put until
                // possiblyMoveForward loads the next page.
                if (url == AgoraCommons.publisherUrl) {
                    isLogout = true
                    possiblyMoveForward()

                    return true
                }

                // Redirected to the login page: start the authorization flow
                if (url.equals(AgoraCommons.redirectUri + "login", ignoreCase = false) ||
                    url == AgoraCommons.redirectUri + "login#_=_" || url == AgoraCommons.redirectUri + "login#"
                ) {
                    // We probably moved from "forgot password" to "login"
                    if (lifecycleActivity != null && view?.originalUrl == AgoraCommons.publisherUrl + "forgot-password?" + "redirect_uri=" + AgoraCommons.redirectUri + "login" + "&client=" + AgoraCommons.client) {
                        // Returning from forgot-password closes the screen instead of starting
                        // OAuth.
                        lifecycleActivity!!.finish()
                        return true
                    }

                    // The spinner stays visible until LoginTokenCallback hides it on failure or
                    // the LOGIN broadcast finishes the activity.
                    requireView().findViewById<View>(R.id.spinner).visibility = View.VISIBLE

                    // generate the state
                    state = RandomStringUtils.random(10, 0, 0, true, true, null, SecureRandom())

                    // The redirect_uri ends in "callback", which the branch below matches to catch
                    // the authorization response.
                    val loginUrl = AgoraCommons.publisherUrl + "oauth/v2/auth?" +
                            "state=" + state +
                            "&response_type=code" +
                            "&client_id=" + AgoraCommons.clientId +
                            "&redirect_uri=" + AgoraCommons.redirectUri + "callback"

                    webView?.loadUrl(loginUrl)

                    return true
                }

                // Here's the response
                if (url!!.contains(AgoraCommons.redirectUri + "callback") && url.contains("code=") && url.contains(
                        "state="
                    )
                ) {
                    // extract code and state
                    val code = Uri.parse(url).getQueryParameter("code")
                    // The URL is parsed twice, once for each query parameter.
                    val returnedState = Uri.parse(url).getQueryParameter("state")

                    // A missing code, a missing state or a mismatched state drops the response
                    // without a token request, and the spinner stays shown.
                    if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(returnedState) && returnedState == state) {
                        // The double-bang means a null REST_CONNECT throws here, unlike getToken,
                        // where a null client skips the call.
                        val tokenCall = AgoraRestClient.REST_CONNECT!!.getLoginTokenFromCode(
                            code!!,
                            AgoraCommons.clientId,
                            AgoraCommons.secretId,
                            "authorization_code",
                            AgoraCommons.redirectUri + "callback"
                        )

                        // The view is passed at enqueue time so the callback can still reach the
                        // spinner if the request fails.
                        tokenCall.enqueue(LoginTokenCallback(this@LoginCreateSubscriptionFragment, this@LoginCreateSubscriptionFragment.view))
                    }

                    // The callback URL is always consumed, even when it is rejected, so the
                    // WebView never loads it.
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        // Its redirect to publisherUrl is what sets isLogout.
        webView?.loadUrl(AgoraCommons.publisherUrl + "logout") // log out from Agora

        // Runs in parallel with the logout load; either may finish first.
        getToken()

        return root
    }

    /**
     * Asks for a create-account token with the client id and secret; an empty token or a network
     * failure leaves the screen through onBackPressed.
     */
    private fun getToken() {
        val createAccountTokenCall = AgoraRestClient.REST_CONNECT?.getCreateAccountToken(
            AgoraCommons.clientId,
            AgoraCommons.secretId
        )

        createAccountTokenCall?.apply {
            enqueue(object : Callback<TokenResponse?> {
                override fun onResponse(
                    call: Call<TokenResponse?>,
                    response: Response<TokenResponse?>
                ) {
                    if (TextUtils.isEmpty(response.body()?.token)) {
                        lifecycleActivity?.onBackPressed()
                    } else {
                        agoraToken = response.body()?.token
                        getTransactionId()
                    }
                }

                override fun onFailure(call: Call<TokenResponse?>, t: Throwable) {
                    lifecycleActivity?.onBackPressed()
                }
            })
        }
    }

    /**
     * Needs the stored purchase token and signature; if either is missing, or agoraToken is empty,
     * it returns without a request or a back press, and possiblyMoveForward never fires.
     */
    private fun getTransactionId() {
        val prefs = lifecycleActivity?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
        val token = prefs?.getString("fr.fenbelix.crosswords.prefs_save.subscription_token", "") ?: ""
        val signature = prefs?.getString("fr.fenbelix.crosswords.prefs_save.subscription_id", "") ?: ""

        if (!TextUtils.isEmpty(agoraToken) && lifecycleActivity != null && !TextUtils.isEmpty(
                token
            ) && !TextUtils.isEmpty(signature)
        ) {
            // The purchase is validated with the create-account token as bearer, and the response
            // id becomes the transaction id.
            val transactionIdCall = AgoraRestClient.REST_PRIME?.playValidation(
                "Bearer $agoraToken",
                PurchaseData(
                    token,
                    signature,
                    "fr.fenbelix.crosswords",
                    PurchaseInnerData(
                        null,
                        location
                    )
                ).requestBody
            )

            transactionIdCall?.apply {
                enqueue(object : Callback<PlayValidationResponse?> {
                    override fun onResponse(
                        call: Call<PlayValidationResponse?>,
                        response: Response<PlayValidationResponse?>
                    ) {
                        // An empty id ends the flow the same way a failure does.
                        if (TextUtils.isEmpty(response.body()?.id)) {
                            lifecycleActivity?.onBackPressed()
                        } else {
                            transactionId = response.body()?.id
                            possiblyMoveForward()
                        }
                    }

                    override fun onFailure(call: Call<PlayValidationResponse?>, t: Throwable) {
                        lifecycleActivity?.onBackPressed()
                    }
                })
            }
        }
    }

    /**
     * Called from both async paths. For example, if the id arrives first, isLogout is false and
     * nothing happens; the later logout redirect sets isLogout, calls again, and the page loads.
     */
    private fun possiblyMoveForward() {
        if (isLogout && !TextUtils.isEmpty(transactionId) && lifecycleActivity != null) {
            val subCreationUrl =
                AgoraCommons.publisherUrl + "extension/app?" +
                        "trans_id=" + transactionId +
                        "&client=" + AgoraCommons.client +
                        "&redirect_uri=" + AgoraCommons.redirectUri + "login"

            // The redirect_uri ends in "login", so when creation finishes the site's redirect
            // triggers the OAuth branch in shouldOverrideUrlLoading.
            webView?.loadUrl(subCreationUrl)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onPause in onStop so the WebView follows the fragment's visibility.
        webView?.onResume()

        val filter = IntentFilter()
        filter.addAction("fenbelix.action.LOGIN")

        // Registered only while started, so a LOGIN broadcast sent while stopped is not received.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(feedbackReceiver as BroadcastReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        webView!!.onPause()

        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(feedbackReceiver as BroadcastReceiver)
    }

    companion object {
        private const val ACTION_LOGOUT = "logout"

        /**
         * Puts location in the arguments bundle.
         */
        fun newInstance(location: String?) = LoginCreateSubscriptionFragment().apply {
            arguments = Bundle().apply {
                putString("location", location)
            }
        }
    }
}
