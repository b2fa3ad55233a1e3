package fr.fenbelix.crosswords.ui.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.fenbelix.crosswords.AgoraCommons;
import fr.fenbelix.crosswords.Commons;
import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.data.model.agora.helper.TokenResponse;
import fr.fenbelix.crosswords.data.stats.Stats;
import fr.fenbelix.crosswords.utils.Utils;
import fr.fentefen.lefigarov3.communication.AgoraRestClient;
import fr.fentefen.lefigarov3.data.workers.AgoraLoginFromTokenWorker;

import org.apache.commons.lang3.RandomStringUtils;

import java.security.SecureRandom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class LoginWebViewFragment extends BaseFragment implements View.OnClickListener {

    public static final String FORGOT_ACTION = "forgot-password";

    private WebView mWebView;

    private final String ACTION_LOGOUT = "logout";
    private BroadcastReceiver mFeedbackReceiver;
    private boolean mIsCreateAccount = false;
    private String mLocation = null;

    /**
     * The same keys are used for arguments and saved state, so populateArguments can reuse
     * restoreState.
     */
    public static LoginWebViewFragment newInstance(boolean isCreateAccount, String location) {
        LoginWebViewFragment fragment = new LoginWebViewFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_create_account", isCreateAccount);
        args.putString("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putBoolean("is_create_account", mIsCreateAccount);
        outState.putString("location", mLocation);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        mIsCreateAccount = savedInstanceState.getBoolean("is_create_account");
        mLocation = savedInstanceState.getString("location");
    }

    @Override
    protected void populateArguments(Bundle arguments) {
        restoreState(arguments);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getLifecycleActivity().getLayoutInflater().inflate(R.layout.fragment_login_webview, container, false);

        view.findViewById(R.id.iv_menu).setOnClickListener(this);

        mWebView = view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 Google");

        // Closes the screen once a login broadcast arrives and a user is present. The Stats event
        // name depends on whether this was account creation or login.
        mFeedbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("fenbelix.action.LOGIN") && Commons.INSTANCE.getUser() != null && getLifecycleActivity() != null) {
                    if (mIsCreateAccount) {
                        Bundle bundle = new Bundle();
                        bundle.putString("location", mLocation);
                        Stats.INSTANCE.logActionEvent(getContext(), "CreateAccountSuccess", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("location", mLocation);
                        Stats.INSTANCE.logActionEvent(getContext(), "LoginUser", bundle);
                    }
                    getLifecycleActivity().finish();
                }
            }
        };

        // The action is fixed when the view is created, and it becomes part of every redirect URL
        // compared below.
        final String action = mIsCreateAccount ? "register" : "login";

        mWebView.setWebViewClient(new WebViewClient() {

            // Holds the OAuth state for the current authorization request. Each time a redirect
            // URL is intercepted, a new value replaces it.
            private String state = "";

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Once the fragment is detached or has no view, URLs are no longer intercepted and
                // the WebView's default handling runs.
                if (getView() == null || getLifecycleActivity() == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Landing on the bare accounts root starts the login or register page, using the
                // redirect URI with the action appended.
                if (url.equals(AgoraCommons.INSTANCE.getAccountsUrl())) {
                    String url_log = AgoraCommons.INSTANCE.getAccountsUrl() + action + "?" + "client=" + AgoraCommons.INSTANCE.getClient() + "&redirect_uri=" + AgoraCommons.INSTANCE.getRedirectUri() + action;
                    mWebView.loadUrl(url_log);
                    return true;
                } else if (url.equals(AgoraCommons.INSTANCE.getRedirectUri() + action)
                        || url.equals(AgoraCommons.INSTANCE.getRedirectUri() + action + "#_=_")
                        || url.equals(AgoraCommons.INSTANCE.getRedirectUri() + action + "#")) {
                    if (getLifecycleActivity() != null) {
                        // Returning from the forgot-password flow (with or without type=comment)
                        // closes the screen instead of starting the OAuth flow.
                        if (view.getOriginalUrl().equals(AgoraCommons.INSTANCE.getAccountsUrl() + FORGOT_ACTION + "?redirect_uri=" + AgoraCommons.INSTANCE.getRedirectUri() + action + "&type=comment" + "&client=" + AgoraCommons.INSTANCE.getClient())
                                ||
                                view.getOriginalUrl().equals(AgoraCommons.INSTANCE.getAccountsUrl() + FORGOT_ACTION + "?redirect_uri=" + AgoraCommons.INSTANCE.getRedirectUri() + action + "&client=" + AgoraCommons.INSTANCE.getClient())
                        ) {
                            getLifecycleActivity().finish();
                            return true;
                        }
                    }
                    getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);

                    // Generates 10 random letters or digits from SecureRandom. The callback below
                    // accepts only this exact value.
                    state = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
                    String url_log = AgoraCommons.INSTANCE.getAccountsUrl() + "oauth/v2/auth" + "?state=" + state +
                            "&response_type=code&client_id=" +
                            AgoraCommons.INSTANCE.getClientId() + "&redirect_uri=" +
                            AgoraCommons.INSTANCE.getRedirectUri() + "callback";
                    mWebView.loadUrl(url_log);
                    return true;
                }
                else if (url.contains(AgoraCommons.INSTANCE.getRedirectUri() + "callback") && url.contains("code=") && url.contains("state=")) {

                    String code = Uri.parse(url).getQueryParameter("code");
                    String returnedState = Uri.parse(url).getQueryParameter("state");
                    // A state mismatch, including one caused by a stale request, leaves the code
                    // unused.
                    if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(returnedState) && returnedState.equals(state)) {
                        AgoraRestClient.INSTANCE.getREST_CONNECT().getLoginTokenFromCode(code, AgoraCommons.INSTANCE.getClientId(), AgoraCommons.INSTANCE.getSecretId(), "authorization_code", AgoraCommons.INSTANCE.getRedirectUri() + "callback")
                                .enqueue(new Callback<TokenResponse>() {
                                    @Override
                                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                                        // Both tokens must be non-empty. On success the spinner
                                        // stays visible, because finishing happens through the
                                        // login broadcast.
                                        if (response.body() != null && !TextUtils.isEmpty(response.body().getToken()) && !TextUtils.isEmpty(response.body().getRefreshToken()) && getLifecycleActivity() != null) {
                                            Commons.setSAgoraToken(response.body().getToken());
                                            Commons.setSAgoraRefreshToken(response.body().getRefreshToken());

                                            Utils.saveAgoraToken(getLifecycleActivity());
                                            AgoraLoginFromTokenWorker.Companion.scheduleWork();
                                        } else if (getView() != null) {
                                            getView().findViewById(R.id.spinner).setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                                        if (getView() != null) {
                                            getView().findViewById(R.id.spinner).setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The logout URL is loaded first. The flow continues through the redirects handled by
        // shouldOverrideUrlLoading above.
        String url_log = AgoraCommons.INSTANCE.getAccountsUrl() + ACTION_LOGOUT;
        mWebView.loadUrl(url_log);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration happens in onStart and unregistration in onStop, so broadcasts sent while
        // the fragment is stopped are not received.
        mWebView.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fenbelix.action.LOGIN");
        LocalBroadcastManager.getInstance(getLifecycleActivity()).registerReceiver(mFeedbackReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        mWebView.onPause();

        LocalBroadcastManager.getInstance(getLifecycleActivity()).unregisterReceiver(mFeedbackReceiver);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                getLifecycleActivity().finish();
                break;
        }
    }
}
