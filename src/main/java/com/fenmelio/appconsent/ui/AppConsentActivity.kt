package com.fenmelio.appconsent.ui

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.fenmelio.appconsent.ui.di.UIInjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Base of the consent screens: shows the layout, and gives the theme and the core.
 */
internal abstract class AppConsentActivity(@LayoutRes private val layoutRes: Int) : AppCompatActivity() {
    companion object {
        const val EXTRA_FORCE = "force"
        const val EXTRA_ID = "id"
    }

    internal val appConsentTheme: AppConsentTheme by lazy { UIInjector.provideAppConsentTheme() }
    internal val appConsentCore by lazy { UIInjector.provideAppConsentCore() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
    }

    // Runs calls to the core on the main thread; if one fails, the screen closes.
    internal fun launch(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch { runCatching { block() }.onFailure { finish() } }
    }

    /**
     * Loads the consent and the theme that the server sends, then shows the screen when the start
     * forces it or the user's choices are needed; else the screen closes.
     */
    internal fun load(needed: () -> Boolean, show: () -> Unit) = launch {
        appConsentCore.getConsent().first()
        AppConsentTheme.loadFromRemote(appConsentCore.getRemoteTheme().first())
        if (intent.getBooleanExtra(EXTRA_FORCE, false) || needed()) show() else finish()
    }
}
