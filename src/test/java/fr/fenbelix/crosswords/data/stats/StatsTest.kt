package fr.fenbelix.crosswords.data.stats

import android.view.View
import fr.fenbelix.crosswords.AppRun
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.ShadowFirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.server.push.PushServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class StatsTest {
    @Test fun screenAndActionEventsGoToAnalyticsWithTheGlobalProperties() {
        // The first start in these tests' sandbox builds the push client: it points at the stand-in.
        PushServer.running
        // Cleared after the push server's start, so only this app start's events are compared.
        ShadowFirebaseAnalytics.events.clear()
        val main = AppRun.start()
        // A new user, on a phone held upright.
        assertEquals(
            mapOf("environnement" to "production", "deviceType" to "mobile", "userStatus" to "simpleInternaute", "screenOrientation" to "portrait"),
            ShadowFirebaseAnalytics.properties.filterValues { it != null }
        )
        // Screens go to Firebase and to Wysistat, actions to Firebase only.
        main.findViewById<View>(R.id.new_hp_7_letters_normal_clickable).performClick()
        // distinct(): a screen may be logged more than once; the order of first appearance is
        // compared.
        assertEquals(listOf("SplashscreenView", "FenbelixJeuxHP", "LaunchGame"), ShadowFirebaseAnalytics.events.map { it.first }.distinct())
        // Screens also go to the log under the Wysistat tag, each with the "lefigaro_app: "
        // prefix.
        assertEquals(listOf("lefigaro_app: SplashscreenView", "lefigaro_app: FenbelixJeuxHP"), ShadowLog.getLogsForTag("Wysistat").map { it.msg }.distinct())
        val launch = ShadowFirebaseAnalytics.event("LaunchGame")!!
        assertEquals(listOf("Entrainement", "7_letter", "FenbelixJeux"), listOf("gameLabel", "gameType", "source").map { launch.getString(it) })
    }
}
