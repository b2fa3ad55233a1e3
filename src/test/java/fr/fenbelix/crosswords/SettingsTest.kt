package fr.fenbelix.crosswords

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.ui.load.LoadActivity
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.activities.WebViewActivity
import fr.fenbelix.crosswords.ui.fragments.settings.NightModeFragment
import fr.fenbelix.crosswords.ui.fragments.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.appconsent.AppConsentServer

/** The settings tab's own rows and the night-mode choice, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("fr.fenbelix.crosswords.prefs_save", 0)

    // No saved grid to resume, so no pop-up over the settings.
    @Before fun fresh() {
        Commons.sData.clear()
        Commons.sSaveDataDescriptor.clear()
    }

    @Test fun settingsRowsMailFaqConsentAndNotifications() {
        val server = AppConsentServer()
        // Points the consent library's collector at a local server for this test.
        System.setProperty("appconsent.server.collector", server.url)
        val main = AppRun.start() as MainActivity
        main.tab(R.id.bottom_bar_settings)

        main.tap(R.id.crosswords_settings_general_contact)
        // The started intent carries the mail under EXTRA_INTENT, as a chooser does.
        val mail = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("support@jeux.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(BuildConfig.VERSION_NAME))

        main.tap(R.id.crosswords_settings_general_faq)
        val faq = assertStarts(WebViewActivity::class, "url" to "https://faq.jeux.example/aide-et-support")
        // Following the asserted intent checks that the web view screen actually builds from it.
        assertTrue(AppRun.follow(faq) is WebViewActivity)

        main.tap(R.id.crosswords_settings_general_gprd)
        assertStarts(LoadActivity::class, AppConsentActivity.EXTRA_FORCE to true)

        val switch = main.findViewById<SwitchCompat>(R.id.crosswords_settings_general_notifications_switch)
        assertTrue(switch.isChecked)
        switch.tap()
        // Turning the switch off saves nothing yet. The preference changes only when the settings
        // tab is left.
        assertTrue(prefs.getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true))
        main.tab(R.id.bottom_bar_home)
        assertFalse(prefs.getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true))
        main.tab(R.id.bottom_bar_settings)
        // Looks the switch up again, since returning to the tab rebuilds its views from the saved
        // value.
        assertFalse(main.findViewById<SwitchCompat>(R.id.crosswords_settings_general_notifications_switch).isChecked)
        server.stop()
    }

    @Test fun nightModeChoiceIsSavedAndApplied() {
        val main = AppRun.start() as MainActivity
        main.tab(R.id.bottom_bar_settings)
        fun choose(option: Int) {
            main.tap(R.id.crosswords_settings_night_mode)
            assertOnTop(main, NightModeFragment::class)
            main.tap(option)
        }
        choose(R.id.crosswords_settings_night_mode_on)
        assertTrue(main.findViewById<View>(R.id.crosswords_settings_night_mode_on_radio).isSelected)
        assertFalse(main.findViewById<View>(R.id.crosswords_settings_night_mode_auto_radio).isSelected)
        main.back()
        assertOnTop(main, SettingsFragment::class)
        // The test expects 2 stored for "on" here and 0 for "never" below. Each must match the
        // mode AppCompat applies.
        assertEquals(2, prefs.getInt("fr.fenbelix.crosswords.prefs_save.night_mode", 1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        choose(R.id.crosswords_settings_night_mode_never)
        // Leaves the night-mode screen through its own back button rather than the system back.
        main.tap(R.id.back)
        assertEquals(0, prefs.getInt("fr.fenbelix.crosswords.prefs_save.night_mode", 1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
