package com.fenmelio.appconsent.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.listener.AppConsentUpdateCallback
import com.fenmelio.appconsent.ui.ui.finish.FinishActivity
import com.fenmelio.appconsent.ui.ui.geolocation.GeolocationActivity
import com.fenmelio.appconsent.ui.ui.introduction.IntroductionActivity
import com.fenmelio.appconsent.ui.ui.load.LoadActivity
import com.fenmelio.appconsent.ui.ui.notice.NoticeActivity
import com.fenmelio.appconsent.ui.ui.vendor.list.VendorListActivity
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.appconsent.AppConsentServer
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Drives the notice screens in Robolectric against a stub server, with France as the default
 * locale; each screen is built from the intent the previous one started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConsentUITest {
    private lateinit var server: AppConsentServer
    private val locale = Locale.getDefault()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    // A user in France, where the GDPR applies.
    @Before fun start() {
        Locale.setDefault(Locale.FRANCE)
        server = AppConsentServer()
        System.setProperty("appconsent.server.collector", server.url)
    }

    @After fun stop() {
        server.stop()
        // Restores the locale so later tests see the machine's own.
        Locale.setDefault(locale)
    }

    // As the app creates it.
    private fun appConsent(): AppConsentUI {
        val ready = CountDownLatch(1)
        val ui = AppConsentUI(app, "YOUR_APPCONSENT_APP_KEY", onReady = { ready.countDown() })
        assertTrue(ready.await(30, SECONDS))
        return ui
    }

    private fun waitFor(condition: () -> Boolean) {
        // 3000 rounds, each moving the main looper on 20 ms and sleeping 10 ms: at least 30
        // seconds of real time, 60 of looper time.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    // The screen that was started last, as Android would show it.
    private inline fun <reified T : Activity> next(): T {
        // The activity may start only after an asynchronous load, so the intent is polled for.
        var intent = shadowOf(app).nextStartedActivity
        waitFor { intent = intent ?: shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(T::class.java.name, intent.component!!.className)
        // setup runs the activity through resume; the trailing waitFor runs the main looper once
        // more before returning.
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { waitFor { true } }
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Only rows laid out as children are searched, so the row must be on screen.
     */
    private fun RecyclerView.row(name: String) = (0 until childCount).map(::getChildAt)
        .first { it.findViewById<TextView?>(R.id.text_consentable_name)?.text == name }

    private fun introduction(ui: AppConsentUI, force: Boolean = false): IntroductionActivity {
        assertTrue(ui.presentNotice(force))
        // presentNotice shows LoadActivity first, which starts the introduction.
        next<LoadActivity>()
        return next()
    }

    private fun closeFinish() = next<FinishActivity>().run {
        click(R.id.button_close)
        assertTrue(isFinishing)
    }

    @Test fun noticeOpensOnStartWhenNeededAndFromSettings() {
        val ui = appConsent()
        val introduction = introduction(ui)
        // The server's theme in the user's language, over the SDK's own.
        assertEquals("Votre vie privée", introduction.findViewById<TextView>(R.id.text_introduction_title).text)
        assertEquals("Paramétrer", introduction.findViewById<TextView>(R.id.button_configure).text)
        introduction.click(R.id.accept_all)
        closeFinish()
        // Once consent is given, an unforced notice is refused and no screen starts.
        assertFalse(ui.presentNotice(false))
        assertNull(shadowOf(app).nextStartedActivity)
        introduction(ui, force = true)
    }

    @Test fun acceptAllIsSaved() {
        val ui = appConsent()
        // The int 42 reaches the server as the string "42".
        ui.externalData = mapOf("user" to 42)
        introduction(ui).click(R.id.accept_all)
        closeFinish()
        assertTrue(ui.consentGiven())
        assertTrue(ui.consentableAllowed(1))
        assertEquals(1, server.saved.size)
        assertEquals("""{"user":"42"}""", server.saved[0]["consent"]!!.jsonObject["externalIds"].toString())
    }

    @Test fun refuseAllIsSaved() {
        val ui = appConsent()
        introduction(ui).click(R.id.refuse_all)
        closeFinish()
        assertTrue(ui.consentGiven())
        assertFalse(ui.consentableAllowed(1))
    }

    @Test fun choicesPerConsentableAreSaved() {
        val ui = appConsent()
        introduction(ui).click(R.id.button_configure)
        val notice = next<NoticeActivity>()
        val list = notice.findViewById<RecyclerView>(R.id.recycler_view)
        // The detail of a purpose: its switch.
        list.row("Stocker et/ou accéder à des informations sur un appareil").performClick()
        // The header switch of purpose 1's vendor list sets purpose 1 itself.
        next<VendorListActivity>().findViewById<View>(R.id.switch_vendor_header).performClick()
        waitFor { ui.consentableAllowed(1) }
        // The stack's switch, twice: refused; the special feature's: allowed.
        fun switch(name: String, done: () -> Boolean) {
            list.row(name).findViewById<View>(R.id.switch_consentable).performClick()
            waitFor(done)
        }
        switch("Publicité personnalisée") { ui.stackAllowed(1) }
        switch("Publicité personnalisée") { !ui.stackAllowed(1) }
        switch("Utiliser des données de géolocalisation précises") { true }
        // The banner, at the end of the list, saves once every choice is made.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { notice.findViewById<View>(R.id.button_single_step_save)?.isEnabled == true }
        notice.click(R.id.button_single_step_save)
        closeFinish()
        assertTrue(ui.consentGiven())
        // Purpose 1 allowed; stack 1, refused, takes 2 and 3 with it.
        assertEquals(listOf(true, false, false), listOf(1, 2, 3).map(ui::consentableAllowed))
    }

    @Test fun checkForUpdateAnswers() {
        val ui = appConsent()
        fun updated() = CompletableFuture<Boolean>().also { result ->
            ui.checkForUpdate(object : AppConsentUpdateCallback {
                override fun onResult(updated: Boolean) { result.complete(updated) }
                override fun onError(throwable: Throwable) { result.completeExceptionally(throwable) }
            })
        }.get(30, SECONDS)
        // An update is reported until a consent is saved.
        assertTrue(updated())
        introduction(ui).click(R.id.accept_all)
        closeFinish()
        assertFalse(updated())
    }

    @Test fun geolocationNoticeIsSaved() {
        val ui = appConsent()
        assertTrue(ui.presentGeolocationNotice(false))
        val geolocation = next<GeolocationActivity>()
        // The accept button appears only once the screen has loaded.
        waitFor { geolocation.findViewById<View>(R.id.geo_accept) != null }
        geolocation.click(R.id.geo_accept)
        closeFinish()
        assertTrue(ui.geolocationConsentGiven())
        assertEquals(1, server.saved.size)
        assertFalse(ui.presentGeolocationNotice(false))
    }

    @Test fun theNoticeClosesWhenTheConsentCannotLoad() {
        val ui = appConsent()
        server.stop()
        assertTrue(ui.presentNotice(true))
        val load = next<LoadActivity>()
        // A failed load closes LoadActivity and starts nothing after it.
        waitFor { load.isFinishing }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

