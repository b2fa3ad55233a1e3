package fr.fenbelix.crosswords

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.WorkManager
import fr.fenbelix.crosswords.data.broadcasts.BackgroundUpdateReceiver
import fr.fenbelix.crosswords.data.workers.CheckSubscriptionWorker
import fr.fenbelix.crosswords.data.workers.CrosswordDownloadWorker
import fr.fenbelix.crosswords.data.workers.DatabaseInitializationWorker
import fr.fenbelix.crosswords.data.workers.InfoAboutAdsWorker
import fr.fenbelix.crosswords.data.workers.RegisterTokenWorker
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The application's start-up and the splash screen, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launches = "fr.fenbelix.crosswords.prefs_save.number_of_launches"

    @Test fun startUpSetsTheAppUp() {
        // Commons statics outlive each test's app. Clearing them makes the checks below see only
        // what this start-up sets.
        Commons.sAppConsent = null
        Commons.billingClient = null
        Commons.canMakePurchase = false
        Commons.sSudoku.clear()
        assertTrue(AppRun.start() is MainActivity)

        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel_notifications"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // Fails here if start-up scheduled no alarm at all. The alarm must repeat daily and target
        // the background update receiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.intervalMs)
        assertEquals(BackgroundUpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        val work = WorkManager.getInstance(app)
        for (worker in listOf(InfoAboutAdsWorker::class, RegisterTokenWorker::class, DatabaseInitializationWorker::class, CrosswordDownloadWorker::class, CheckSubscriptionWorker::class))
            assertTrue(worker.simpleName, work.getWorkInfosByTag(worker.java.name).get().isNotEmpty())
        assertEquals(listOf("Facile", "Moyen", "Difficile", "Expert"), Commons.sSudoku.map { it.name })
        assertNotNull(Commons.sAppConsent)
        assertNotNull(Commons.billingClient)
        assertTrue(Commons.canMakePurchase)
        assertTrue(awaitDatabases())
    }

    @Test fun splashCountsTheLaunchAndOpensTheMainScreenAfterItsDelay() {
        app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", 0).edit().putInt(launches, 1).commit()
        // Built directly rather than through AppRun.follow, so the intent it starts stays queued
        // for the checks below.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The launch count stored as 1 must read 2 once the splash has opened.
        assertEquals(2, app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", 0).getInt(launches, 0))
        // Nothing may start by three seconds, and the main screen must start by four. This pins
        // the splash delay to that window.
        AppRun.idle(3)
        assertNull(started())
        AppRun.idle(1)
        assertStarts(MainActivity::class)
        assertTrue(splash.isFinishing)
    }
}
