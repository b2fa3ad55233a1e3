package fr.fenbelix.crosswords.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.fenbelix.crosswords.AgoraCommons;
import fr.fenbelix.crosswords.R;

public class LogoutWebViewFragment extends BaseFragment implements View.OnClickListener {

    private WebView mWebView;

    private final String ACTION_LOGOUT = "logout";

    public static LogoutWebViewFragment newInstance() {
        return new LogoutWebViewFragment();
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

        mWebView.setWebViewClient(new WebViewClient() {
            // The first navigation away from the logout page finishes the activity and cancels
            // that load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                getLifecycleActivity().finish();

                return true;
            }
        });

        // Nothing else in this class does logout. Loading the logout URL is the only step, and the
        // first redirect ends the screen.
        String url_log = AgoraCommons.INSTANCE.getAccountsUrl() + ACTION_LOGOUT;
        mWebView.loadUrl(url_log);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mWebView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        mWebView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                getLifecycleActivity().finish();
                break;
        }
    }

    /**
     * This fragment has no state, so both state hooks are empty and populateArguments does
     * nothing.
     */
    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}
}
