package fr.fenbelix.crosswords.data.workers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo.State.SUCCEEDED
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.communication.RestClient
import fr.fenbelix.crosswords.data.AssetDatabaseHelper
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.ShadowFirebaseAnalytics
import fr.fenbelix.crosswords.data.finishedWork
import fr.fenbelix.crosswords.data.model.Configuration
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.model.crossword.Family
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.SevenLettersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.appconsent.AppConsentServer
import stubs.server.push.PushServer
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class BackgroundWorkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same prefs file the app saves its settings in; the tests write to it to change those
     * settings.
     */
    private val prefs = app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)

    @Before fun setUp() {
        // The first start in these tests' sandbox builds the push client: it points at the stand-in.
        PushServer.running
    }

    @Test fun theDailyAlarmShowsTheSevenLettersReminderUnlessNotificationsAreOff() {
        // Set at the app's start: every day from the next 8:00 on.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val first = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(AlarmManager.RTC, TimeUnit.DAYS.toMillis(1), 8, 0), listOf(alarm.type, alarm.interval, first[Calendar.HOUR_OF_DAY], first[Calendar.MINUTE]))
        // The first trigger lies within the next day: the next 8:00, whether that is today or
        // tomorrow.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..TimeUnit.DAYS.toMillis(1))

        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // The alarm is fired by hand: its operation leads to one run of SevenDailyWorker.
        alarm.operation!!.send()
        assertEquals(listOf(SUCCEEDED), finishedWork(SevenDailyWorker::class.java))
        // The reminder uses notification id 1, which is also where the second run would post.
        val reminder = notifications.getNotification(1)
        assertEquals(app.getString(R.string.seven_push_text), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val intent = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(SevenLettersActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("game_type", 0))
        assertTrue(intent.getBooleanExtra("is_from_push", false))

        // Cleared so that the first reminder, still under id 1, can't fail the null check below.
        manager.cancelAll()
        prefs.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.notification", false).commit()
        alarm.operation!!.send()
        // Count 2: the first firing's run and this one, both finished.
        finishedWork(SevenDailyWorker::class.java, 2)
        assertNull(notifications.getNotification(1))
    }

    @Test fun aGridOrListDownloadCutOffLeavesTheWorkDone() {
        // Family 4 holding crossword 12 is set in memory, so the single download has a grid to
        // look up.
        DownloadableCrossword.NORMAL.data = Commons.sGson.fromJson("""{"i":4,"n":"Mots croisés","w":13,"h":13,"c":[{"i":12,"n":12,"r":false,"e":4102444800000,"d":"2401"}]}""", Family::class.java)
        // Kept so it can be put back in finally; the next lines build a client against the refused
        // port.
        val held = RestClient.REST_CROSSWORDS
        // Nothing answers on this port: the connection is refused.
        System.setProperty("crosswords.server.assets", "http://127.0.0.1:1/")
        try {
            // The client is built from the property inside a private method; calling it by
            // reflection rebuilds the client with the new address.
            RestClient::class.java.getDeclaredMethod("setupRestCrosswordsClient").apply { isAccessible = true }.invoke(RestClient)
            SingleCrosswordDownloadWorker.scheduleWork(12, 1)
            // SUCCEEDED and not FAILED: the refused connection still ends the work as done.
            assertEquals(listOf(SUCCEEDED), finishedWork(SingleCrosswordDownloadWorker::class.java))
            // So does the download of the grids' list.
            CrosswordDownloadWorker.scheduleWork(1)
            assertEquals(listOf(SUCCEEDED), finishedWork(CrosswordDownloadWorker::class.java))
        } finally {
            // Both are restored, so later tests in the sandbox reach the assets server again.
            System.clearProperty("crosswords.server.assets")
            RestClient.REST_CROSSWORDS = held
        }
    }

    @Test fun theConsentNoticeShowsOnStartWhenTrackingIsAllowed() {
        val locale = Locale.getDefault()
        // A user in France, where the GDPR applies, who hasn't consented yet.
        Locale.setDefault(Locale.FRANCE)
        val server = AppConsentServer()
        System.setProperty("appconsent.server.collector", server.url)
        try {
            // The advertising id service isn't there: the flag stays as last saved, disallowed at first.
            assertEquals(listOf(SUCCEEDED), finishedWork(InfoAboutAdsWorker::class.java))
            // The flag starts as disallowed and no run has saved anything else yet.
            assertTrue(Commons.sAdsTrackingDisallowed)
            // With tracking disallowed, the start reaches MainActivity and shows no notice.
            assertTrue(AppRun.start() is MainActivity)

            // As saved once the service allowed tracking: the next start keeps it and shows the notice.
            prefs.edit().putBoolean("fr.fenbelix.crosswords.prefs_save.ads_tracking_disallowed", false).commit()
            // The second run reads the false just saved.
            InfoAboutAdsWorker.scheduleWork()
            finishedWork(InfoAboutAdsWorker::class.java, 2)
            assertFalse(Commons.sAdsTrackingDisallowed)
            // Checked by package name: the notice's activity comes from the consent library.
            assertTrue(AppRun.start().javaClass.name.startsWith("com.fenmelio.appconsent.ui.ui."))
        } finally {
            server.stop()
            Locale.setDefault(locale)
        }
    }

    @Test fun remoteConfigValuesReachTheConfigurationAndAreSaved() {
        // A new Configuration, so values left by earlier tests can't pass as loaded.
        Commons.configuration = Configuration()
        val remote = File.createTempFile("remoteconfig", ".properties").apply { deleteOnExit() }
        // unknownKey names no field and is ignored.
        remote.writeText("sevenLettersDailyLimit=3\nlaclosDisplayLimit=20\ngameQuizUrl=https://quiz.example/\nunknownKey=7\n")
        // Read when the app starts; cleared afterwards, so later starts in the sandbox don't load
        // this file.
        System.setProperty("crosswords.remoteconfig", remote.path)
        try {
            AppRun.start()
        } finally {
            System.clearProperty("crosswords.remoteconfig")
        }
        // Fields that no remote value names keep their default.
        fun Configuration.values() = listOf(sevenLettersDailyLimit, laclosDisplayLimit, gameQuizUrl, sudokuDisplayLimit, defaultSubscriptionPlan, makeGamesFreeForAll)
        // The last three are the defaults, since no line of the file names them.
        val expected = listOf(3, 20, "https://quiz.example/", 50, 1, false)
        assertEquals(expected, Commons.configuration.values())
        val saved = prefs.getString("fr.fenbelix.crosswords.prefs_save.configuration_file", null)
        // The saved copy parses back to the same values.
        assertEquals(expected, Commons.sGson.fromJson(saved, Configuration::class.java).values())
    }

    @Test fun theFourDatabasesAreCopiedInTheBackgroundAtTheStart() {
        val helpers = listOf(SevenDatabaseHelper, FreshDatabaseHelper, CountDatabaseHelper, DecodeurDatabaseHelper)
        // As in a new process, where no helper holds an open database.
        AssetDatabaseHelper::class.java.getDeclaredField("database").apply { isAccessible = true }.let { field -> helpers.forEach { field.set(it, null) } }
        // The private database field of AssetDatabaseHelper was set to null on each helper just
        // above.
        assertTrue(helpers.none { it.isInitialized(app) })
        AppRun.start()
        // The copy is done by DatabaseInitializationWorker in the background, not by the start
        // itself.
        assertEquals(listOf(SUCCEEDED), finishedWork(DatabaseInitializationWorker::class.java))
        assertTrue(helpers.all { it.isInitialized(app) })
    }
}
