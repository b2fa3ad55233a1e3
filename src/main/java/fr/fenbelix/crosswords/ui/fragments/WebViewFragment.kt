/*
 * Shows a web page in a fragment with a close button and back/forward arrows. The address travels
 * under the "url" key: newInstance writes it into the arguments, restoreState reads it from
 * whatever bundle it is given, and saveState writes it back. Once the activity exists, the WebView
 * is set up and loaded, and a history callback keeps the arrows in step with where the WebView can
 * navigate.
 */
package fr.fenbelix.crosswords.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.utils.Utils

class WebViewFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Uses the same "url" key that restoreState reads; a null url is stored as it is and makes
         * loadUrl(url!!) throw later.
         */
        fun newInstance(url: String?): WebViewFragment {
            val fragment = WebViewFragment()

            val bundle = Bundle()

            bundle.putString("url", url)
            fragment.arguments = bundle

            return fragment
        }
    }

    var url: String? = null


    override fun saveState(outState: Bundle?) {
        outState?.putString("url", url)
    }

    /**
     * Reads the address the same way a restore does; a null bundle leaves url null.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        this.url = savedInstanceState?.getString("url")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.left).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.right).setOnClickListener(this)

        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        // After each history change, each arrow is enabled only when the WebView can move that
        // way. The try block sends any failure, such as requireView throwing once the view is
        // gone, to Utils.handleException.
        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)

                try {
                    requireView().findViewById<ImageView>(R.id.left).isEnabled = requireView().findViewById<WebView>(R.id.webview).canGoBack()
                    requireView().findViewById<ImageView>(R.id.right).isEnabled = requireView().findViewById<WebView>(R.id.webview).canGoForward()
                } catch (e: Exception) {
                    Utils.handleException(e)
                }
            }
        }
        // url must be set by this point; the !! throws if it is null.
        requireView().findViewById<WebView>(R.id.webview).loadUrl(url!!)
    }

    override fun onStart() {
        super.onStart()
        // Resumes the WebView when the fragment starts and pauses it in onStop, so its processing
        // is paused while the fragment is not started.
        requireView().findViewById<WebView>(R.id.webview).onResume()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<WebView>(R.id.webview).onPause()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close -> {
                getLifecycleActivity()?.onBackPressed()
            }
            R.id.left -> {
                val webview: WebView = requireView().findViewById(R.id.webview)
                // Both arrows check canGoBack/canGoForward again before moving, so a click never
                // goes past either end of the history.
                if (webview.canGoBack()) {
                    webview.goBack()
                }
            }
            R.id.right -> {
                val webview: WebView = requireView().findViewById(R.id.webview)
                if (webview.canGoForward()) {
                    webview.goForward()
                }
            }
        }
    }
}
