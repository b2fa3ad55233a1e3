/*
 * Handles the reply to the authorization-code token exchange. A reply with both a token and a
 * refresh token, while the fragment is attached, stores them in Commons, saves them through
 * Utils.saveAgoraToken and schedules AgoraLoginFromTokenWorker; any other reply hides the spinner.
 */
package fr.fenbelix.crosswords.ui.fragments

import android.text.TextUtils
import android.view.View

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.agora.helper.TokenResponse
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.workers.AgoraLoginFromTokenWorker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the code-for-token exchange; holds the fragment's view only to hide its spinner on failure.
 */
class LoginTokenCallback(private val fragment: LoginCreateSubscriptionFragment, private val view: View?) :
    Callback<TokenResponse> {
    override fun onResponse(
        call: Call<TokenResponse>,
        response: Response<TokenResponse>
    ) {
        // A missing refresh token counts as failure even when an access token came back.
        if (TextUtils.isEmpty(response.body()?.token) || TextUtils.isEmpty(response.body()?.refreshToken) || fragment.lifecycleActivity == null) {
            view?.findViewById<View>(R.id.spinner)?.visibility = View.GONE
        } else {
            Commons.sAgoraToken = response.body()?.token
            Commons.sAgoraRefreshToken = response.body()?.refreshToken
            Utils.saveAgoraToken(fragment.requireContext())

            // Completing the login is left to the worker; this callback neither hides the spinner
            // nor finishes the activity.
            AgoraLoginFromTokenWorker.scheduleWork()
        }
    }

    override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
        view?.findViewById<View>(R.id.spinner)?.visibility = View.GONE
    }
}
