package com.fenmelio.appconsent.core

import android.Manifest
import android.app.Application
import android.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenmelio.appconsent.core.listener.AppConsentLocationListener
import com.fenmelio.appconsent.core.listener.AppConsentNoticeListener
import com.fenmelio.appconsent.core.model.Consent
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.api.GenderType
import com.fenmelio.appconsent.core.model.api.XChangeUserData
import com.fenmelio.appconsent.core.provider.LocationTrackerProvider
import com.fenmelio.appconsent.core.util.ContextCore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.appconsent.AppConsentServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Runs the consent core against a stub server, a new one in each test, which the SDK finds through
 * the collector system property.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConsentCommonTest {
    private lateinit var server: AppConsentServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before fun startServer() {
        server = AppConsentServer()
        // Set before any AppConsentCommon is built, so each instance talks to this test's stub.
        System.setProperty("appconsent.server.collector", server.url)
    }

    @After fun stopServer() = server.stop()

    private fun start(forceGdpr: Boolean = true, isXchange: Boolean = false): AppConsentCommon {
        // Blocks until the ready callback, failing the test after 30 seconds.
        val ready = CountDownLatch(1)
        val common = AppConsentCommon(ContextCore(app), "app-key", forceGdpr, { ready.countDown() }, isXchange)
        assertTrue(ready.await(30, SECONDS))
        return common
    }

    private fun <T> call(block: ((T) -> Unit, (Throwable) -> Unit) -> Unit): T {
        // Turns a success and error callback pair into a return value; an error comes out of get
        // as ExecutionException, no answer as TimeoutException after 30 s.
        val result = CompletableFuture<T>()
        block({ result.complete(it) }, { result.completeExceptionally(it) })
        return result.get(30, SECONDS)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 25 ms, 1200 times: about 30 seconds.
        repeat(1200) { if (condition()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    // What the notice's accept-all and refuse-all buttons do.
    private fun AppConsentCommon.decide(accept: Boolean) = runBlocking {
        // The consent is loaded before any choice is made, as every test here does.
        getConsent().first()
        (if (accept) acceptAll() else refuseAll()).first()
        saveConsents().first()
    }

    /**
     * The consent of the latest save the stub received; the !! fails the test when there is none
     * or the key is absent.
     */
    private fun lastSaved(key: String) = server.saved.last()["consent"]!!.jsonObject[key]!!

    @Test fun startInitsThenSyncsConsentsLeftUnsent() {
        val first = start()
        runBlocking { first.getConsent().first(); first.acceptAll().first() }
        // With the server gone the save fails, its error is swallowed, and the consents stay
        // marked for sync.
        server.stop()
        runCatching { runBlocking { first.saveConsents().first() } }
        assertTrue(first.isSyncNeeded())
        server = AppConsentServer()
        System.setProperty("appconsent.server.collector", server.url)
        // The new start sends the unsent consents once, with no call from the test.
        val second = start()
        waitFor { server.saved.size == 1 }
        waitFor { !second.isSyncNeeded() }
    }

    @Test fun noticeIsNeededUntilConsentsAreGiven() {
        val common = start()
        assertTrue(common.needUserConsents())
        assertTrue(common.needUserLocationConsents())
        common.decide(true)
        assertTrue(common.consentGiven())
        assertFalse(common.needUserConsents())
        assertFalse(common.needUserLocationConsents())
    }

    @Test fun noticeRulesForExpiryPendingChoicesAndGdpr() {
        val common = start()
        common.decide(true)
        // An expiry one millisecond in the past makes the notice needed again.
        prefs.edit().putLong("appconsent_notice_expiration", System.currentTimeMillis() - 1).commit()
        assertTrue(common.needUserConsents())
        common.decide(true)
        // A single pending purpose is enough to need the notice again.
        runBlocking { common.setConsentableStatus(2, ConsentStatus.PENDING).first() }
        assertTrue(common.needUserConsents())
        assertFalse(start(forceGdpr = false).needUserConsents())
    }

    @Test fun checkForUpdateComparesTheSavedVendorListAndCmpHash() {
        val common = start()
        assertTrue(call<Boolean> { ok, ko -> common.checkForUpdate(ok, ko) })
        common.decide(true)
        assertFalse(call<Boolean> { ok, ko -> common.checkForUpdate(ok, ko) })
        assertFalse(common.needUserConsents())
        // A stored vendor list version of 2 no longer matches, so an update is reported and the
        // notice is needed again.
        prefs.edit().putInt("appconsent_last_gvl_version", 2).commit()
        assertTrue(call<Boolean> { ok, ko -> common.checkForUpdate(ok, ko) })
        assertTrue(common.needUserConsents())
    }

    @Test fun getConsentLoadsTheNoticeContent() {
        val common = start()
        val consent = call { ok, ko -> common.getConsent(ok, ko) }
        // The stub's notice: 7 consentables, one stack of 2 and 3, only 7 for geolocation, and 3
        // vendors.
        assertEquals(7, consent.consentables.size)
        assertEquals(listOf(2, 3), consent.stacks.single().consentables.map { it.id })
        // Of purpose 2's vendors, only the second is a legitimate-interest one.
        assertEquals(listOf(false, true), consent.consentables.first { it.id == 2 }.vendors.map { it.isLegVendor })
        assertEquals(listOf(7), consent.consentables.filter { it.isGeolocation }.map { it.id })
        assertEquals(consent, common.getConsentInCache())
        assertEquals(3, common.getVendors().size)
    }

    @Test fun remoteThemeComesFromTheConfiguration() {
        val common = start()
        runBlocking { common.getConsent().first() }
        val theme = call<RemoteTheme> { ok, ko -> common.getRemoteTheme(ok, ko) }
        assertEquals("#333333", theme.textColor)
        assertEquals("Tout accepter", theme.buttonAcceptAllText!!.first { it.language == "fr" }.value)
    }

    @Test fun choicesAreKeptInTheState() = runBlocking {
        val common = start()
        common.getConsent().first()
        assertEquals(listOf(true), common.acceptAll().toList())
        assertTrue(common.getConsentablesInCache().all { it.status == ConsentStatus.ALLOWED })
        common.setConsentableStatus(3, ConsentStatus.DISALLOWED).first()
        // Stack 1 holds consentables 2 and 3; with 3 refused and 2 allowed it is MIXED.
        assertEquals(ConsentStatus.MIXED, common.getConsentInCache().stacks[0].status)
        common.setStackStatus(1, ConsentStatus.DISALLOWED).first()
        // A stack's status is copied to each of its consentables.
        assertEquals(ConsentStatus.DISALLOWED, common.getConsentInCache().consentables.first { it.id == 2 }.status)
        common.setVendorStatus(2, ConsentStatus.DISALLOWED, isLegInt = true).first()
        assertEquals(ConsentStatus.DISALLOWED, common.getVendors()[1].legIntStatus)
        common.refuseAll().first()
        assertTrue(common.getConsentablesInCache().all { it.status == ConsentStatus.DISALLOWED })
        // A new hello keeps the choices made.
        common.getConsent().first()
        assertTrue(common.getConsentablesInCache().all { it.status == ConsentStatus.DISALLOWED })
    }

    @Test fun saveSendsTheConsentsAndTellsTheListeners() {
        val common = start()
        val given = CountDownLatch(1)
        common.addNoticeListener(object : AppConsentNoticeListener {
            override fun onConsentGiven() = given.countDown()
            override fun onError(error: AppConsentError) {}
        })
        runBlocking { common.getConsent().first(); common.acceptAll().first() }
        assertTrue(call<Boolean> { ok, ko -> common.saveConsents(ok, ko) })
        assertTrue(given.await(30, SECONDS))
        // Accept-all sends purposes 1, 2, 3, 6 and 7 as allowed, in that order.
        assertEquals(listOf(1, 2, 3, 6, 7), lastSaved("allowedPurposeConsents").jsonArray.map { it.jsonPrimitive.int })
        assertEquals(common.getConsentString(), lastSaved("tcString").jsonPrimitive.content)
        assertFalse(common.isSyncNeeded())
    }

    @Test fun loadAndSaveErrorsReachTheListeners() {
        val common = start()
        val errors = mutableListOf<AppConsentError>()
        common.addNoticeListener(object : AppConsentNoticeListener {
            override fun onConsentGiven() {}
            override fun onError(error: AppConsentError) { errors += error }
        })
        runBlocking { common.getConsent().first() }
        // No choice made: no consent string, which the server refuses; the sync stays due.
        assertTrue(runCatching { call<Boolean> { ok, ko -> common.saveConsents(ok, ko) } }.isFailure)
        assertTrue(common.isSyncNeeded())
        assertTrue(server.saved.isEmpty())
        server.stop()
        assertTrue(runCatching { call<Consent> { ok, ko -> common.getConsent(ok, ko) } }.isFailure)
        assertEquals(listOf(AppConsentError.ConsentError::class, AppConsentError.LoadingError::class), errors.map { it::class })
    }

    @Test fun consentTypeTellsAllowedRefusedOrMixed() {
        val common = start()
        common.decide(true)
        // consentType: 0 all allowed, 1 all refused, 2 mixed.
        assertEquals(0, lastSaved("consentType").jsonPrimitive.int)
        common.decide(false)
        assertEquals(1, lastSaved("consentType").jsonPrimitive.int)
        // setConsentableConsents saves on its own; its success callback takes no value, hence
        // ok(Unit).
        call<Unit> { ok, ko -> common.setConsentableConsents(mapOf(1 to ConsentStatus.ALLOWED), { ok(Unit) }, ko) }
        assertEquals(2, lastSaved("consentType").jsonPrimitive.int)
    }

    @Test fun setConsentableConsentsSetsEachThenSavesOnce() {
        val common = start()
        runBlocking { common.getConsent().first() }
        call<Unit> { ok, ko ->
            common.setConsentableConsents(mapOf(1 to ConsentStatus.ALLOWED, 3 to ConsentStatus.DISALLOWED), { ok(Unit) }, ko)
        }
        // Two statuses set, one save, carrying only purpose 1 as allowed.
        assertEquals(1, server.saved.size)
        assertEquals(listOf(1), lastSaved("allowedPurposeConsents").jsonArray.map { it.jsonPrimitive.int })
        assertEquals(ConsentStatus.DISALLOWED, common.getConsentablesInCache().first { it.id == 3 }.status)
    }

    @Test fun storedDecisionsAnswerTheQueries() {
        val common = start()
        runBlocking { common.getConsent().first(); common.setConsentableStatus(7, ConsentStatus.ALLOWED).first() }
        assertTrue(common.geolocationConsentGiven())
        runBlocking { common.setStackStatus(1, ConsentStatus.ALLOWED).first(); common.setVendorStatus(3, ConsentStatus.ALLOWED).first()
            common.setConsentableStatus(6, ConsentStatus.ALLOWED).first() }
        // Purpose 1 was never set; 2 and 3 come from stack 1.
        assertEquals(listOf(false, true, true), listOf(1, 2, 3).map(common::consentableAllowed))
        assertTrue(common.stackAllowed(1))
        assertEquals(listOf(false, true), listOf(755, 32).map(common::vendorAllowed))
        runBlocking { common.saveConsents().first() }
        // One character per purpose from purpose 1: 1 unset, 2 and 3 allowed.
        assertEquals("011", common.getPurposeConsents())
        assertEquals("1", common.getSpecialFeatureOptIns())
        // A string of 755 vendor flags whose first '1' is at index 31, the position of vendor 32.
        assertEquals(755 to 31, common.getVendorConsents()!!.let { it.length to it.indexOf('1') })
    }

    @Test fun clearConsentsForgetsTheDecision() {
        val common = start()
        common.decide(true)
        // Drops the saved decision and the cached consentables, so the notice is needed again.
        common.clearConsents()
        assertFalse(common.consentGiven())
        assertEquals(null, common.getPurposeConsents())
        assertTrue(common.getConsentablesInCache().isEmpty())
        assertTrue(common.needUserConsents())
    }

    @Test fun externalIdsGoWithTheSave() {
        val common = start()
        common.setExternalIds(mapOf("crm" to "42"))
        common.decide(true)
        assertEquals("42", lastSaved("externalIds").jsonObject["crm"]!!.jsonPrimitive.content)
    }

    @Test fun removedListenersAreNotCalled() {
        val common = start()
        val results = mutableListOf<Boolean>()
        var given = 0
        val location = object : AppConsentLocationListener {
            override fun onResult(allowed: Boolean) { results += allowed }
            override fun onError(error: AppConsentError) {}
        }
        val notice = object : AppConsentNoticeListener {
            override fun onConsentGiven() { given++ }
            override fun onError(error: AppConsentError) {}
        }
        common.addLocationListener(location)
        common.addNoticeListener(notice)
        common.decide(true)
        // Accept-all gives the location listener true once; after removal neither listener hears
        // the refusal.
        assertEquals(listOf(true), results)
        common.removeLocationListener(location)
        common.removeNoticeListener(notice)
        common.decide(false)
        assertEquals(listOf(true) to 1, results to given)
    }

    @Test fun xChangeDataIsShippedOnlyWithPermission() {
        val common = start()
        // Before any consent nothing is shipped and the flow emits nothing.
        assertEquals(emptyList<Boolean>(), runBlocking { common.postXChangeUserData(XChangeUserData(GenderType.FEMALE, 1990)).toList() })
        common.decide(true)
        assertTrue(call<Boolean> { ok, ko -> common.postXChangeUserData(XChangeUserData(GenderType.FEMALE, 1990), ok, ko) })
        val ship = server.shipped.single()
        // The stored user id goes as appconsentID, and FEMALE as gender 2.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("appconsent_user_id", null), ship["appconsentID"]!!.jsonPrimitive.content)
        assertEquals(2, ship["data"]!!.jsonObject["gender"]!!.jsonPrimitive.int)
        // Outside GDPR, an xChange start ships the data kept.
        start(forceGdpr = false, isXchange = true)
        waitFor { server.shipped.size == 2 }
        assertEquals(1990, server.shipped[1]["data"]!!.jsonObject["birthYear"]!!.jsonPrimitive.int)
    }

    @Test fun locationSharingStartsThePeriodicWork() {
        // The executor runs each task inline on the calling thread.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build()) } // once per test run
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val common = start(forceGdpr = false)
        common.shareUserLocation(5)
        assertTrue(common.isTracking())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LocationTrackerProvider.TAG_TRUNCATE_LOCATION_WORK).get()
        // The unique truncate work is enqueued while tracking.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        common.stopSharingUserLocation()
        assertFalse(common.isTracking())
    }
}
