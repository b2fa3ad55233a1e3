package fr.fenbelix.crosswords.data.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import androidx.work.WorkInfo.State.SUCCEEDED
import com.google.firebase.messaging.RemoteMessage
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.data.ShadowFirebaseAnalytics
import fr.fenbelix.crosswords.data.finishedWork
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.workers.RegisterTokenWorker
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.activities.MainActivity
import org.junit.Assert.assertEquals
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
import stubs.server.push.PushServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the service is built after setUp has the push client pointed at the push server.
     */
    private val service by lazy { Robolectric.buildService(FcmListenerService::class.java).create().get() }
    /**
     * In seconds, as the pushes' timestamp field is compared.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        // The first start in these tests' sandbox builds the push client: it points at the stand-in.
        PushServer.running
        ShadowFirebaseAnalytics.events.clear()
    }

    // As Firebase hands a data message to the app.
    private fun push(vararg data: Pair<String, Any>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { for ((key, value) in data) putString(key, value.toString()) }))

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun pushesShowNotificationsThatOpenTheirScreenAndSendTheOpenStat() {
        // The daily crosswords held since the last download.
        DownloadableCrossword.NORMAL.data = null
        // The in-memory family is cleared just above, so the one saved here is the only one there
        // is to find. It holds crossword 12 of family 4 and no crossword 13.
        app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).edit().putString(
            DownloadableCrossword.NORMAL.prefsDownloadDataSave,
            """{"i":4,"n":"Mots croisés","w":13,"h":13,"c":[{"i":12,"n":12,"r":false,"e":4102444800000,"d":"2401","familyId":4}]}"""
        ).commit()
        // Every value goes into the message as a string, numbers through toString, as in a data
        // message.
        val crossword = arrayOf("crosswordId" to 12, "familyId" to 4, "downloadable" to true, "downloadable_type" to 1, "message" to "La grille du jour", "timestamp" to now)
        push(*crossword)
        push("message" to "Nouveau : le décodeur !", "push_id" to 42, "push_source" to "editorial", "push_format" to "text", "timestamp" to now)
        // A crossword already announced, a push a day old and one for a grid not held show nothing.
        push(*crossword)
        // Sent with a timestamp 24 hours before now.
        push("message" to "Hier", "timestamp" to now - 24 * 3600)
        push("crosswordId" to 13, "familyId" to 4, "downloadable" to true, "downloadable_type" to 1, "message" to "Autre", "timestamp" to now)
        // Only the first crossword push and the news show: 2 out of the 5 sent.
        assertEquals(2, notifications().size)
        val grid = notifications().single { shadowOf(it.contentIntent).savedIntent.component!!.className == CrosswordActivity::class.java.name }
        val news = notifications().single { shadowOf(it.contentIntent).savedIntent.component!!.className == MainActivity::class.java.name }
        val gridIntent = shadowOf(grid.contentIntent).savedIntent
        // getIntExtra falls back to 0, so a missing extra can't match 4, 12 or 1.
        assertEquals(listOf(4, 12, 1), listOf("family_id", "crossword_id", "downloadable_type").map { gridIntent.getIntExtra(it, 0) })
        assertEquals("La grille du jour", grid.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Opening the news starts the main screen, which sends the open stat.
        assertEquals("Nouveau : le décodeur !", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(AppRun.follow(shadowOf(news.contentIntent).savedIntent) is MainActivity)
        val stat = ShadowFirebaseAnalytics.event("OpenPush")!!
        // The title is sent with spaces turned to underscores, the accent dropped and the "!"
        // removed: "Nouveau : le décodeur !" gives "Nouveau_:_le_decodeur_".
        assertEquals(listOf("42", "editorial", "text", "Nouveau_:_le_decodeur_"), listOf("pushId", "pushSource", "pushFormat", "pushTitle").map { stat.getString(it) })

        // With notifications turned off in the settings, nothing shows.
        app.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).edit().putBoolean("fr.fenbelix.crosswords.prefs_save.notification", false).commit()
        // A new timestamp, so the notifications setting alone has to keep this push from showing.
        push("message" to "Encore", "timestamp" to now + 1)
        assertEquals(2, notifications().size)
    }

    @Test fun aPushWhoseTimestampIsNoNumberIsShownAsFresh() {
        push("message" to "Nouveau : le décodeur !", "timestamp" to "2024-01-05T10:00:00Z")
        // The push still shows; only push_date is left empty.
        assertEquals("", shadowOf(notifications().single().contentIntent).savedIntent.getStringExtra("push_date"))
    }

    @Test fun theTokenIsRegisteredWithThePushServerWhenItChanges() {
        // The server lives across tests; clearing it keeps registrations made by earlier tests
        // from passing the checks.
        val registrations = PushServer.running.registrations.apply { clear() }
        // The registration is filed under this id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // The start's run finds no token yet and registers nothing.
        assertEquals(listOf(SUCCEEDED), finishedWork(RegisterTokenWorker::class.java))
        // The start already scheduled one run of RegisterTokenWorker.
        assertTrue(registrations.isEmpty())

        // Firebase hands the app its token; the next start registers it, once.
        service.onNewToken("token-1")
        // The new token alone sends nothing; a worker run registers it.
        RegisterTokenWorker.scheduleWork()
        // Count 2: the start's run and this one.
        finishedWork(RegisterTokenWorker::class.java, 2)
        // Removed, so a later registration under the same id shows up as a new entry.
        assertEquals(mapOf("environment" to "prod", "version" to "1.0.9", "token" to "token-1"), registrations.remove("device-1"))
        RegisterTokenWorker.scheduleWork()
        // The same token again: the run succeeds but registers nothing.
        assertEquals(List(3) { SUCCEEDED }, finishedWork(RegisterTokenWorker::class.java, 3))
        assertNull(registrations["device-1"])

        service.onNewToken("token-2")
        RegisterTokenWorker.scheduleWork()
        finishedWork(RegisterTokenWorker::class.java, 4)
        // A changed token is registered again under the same device id.
        assertEquals("token-2", registrations["device-1"]?.get("token"))
    }
}
