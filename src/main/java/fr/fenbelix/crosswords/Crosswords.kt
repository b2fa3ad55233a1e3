/*
 * Sets up app-wide services when the process starts and keeps the shared configuration in step
 * with Firebase Remote Config. onCreate first loads the saved configuration and starts a remote
 * fetch, then restores premium status, notification channels and night mode, and configures
 * Adjust. Setup that needs an Activity (stats, data files, database worker, billing, push) runs
 * once, when the first activity is created. The fetch listener copies matching remote values into
 * Commons.configuration by reflection and saves the file again, so later launches start from the
 * last fetched values.
 */
package fr.fenbelix.crosswords

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils

import androidx.multidex.MultiDexApplication

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import fr.fenbelix.crosswords.data.broadcasts.BackgroundUpdateReceiver
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.data.workers.DatabaseInitializationWorker
import fr.fenbelix.crosswords.data.workers.InfoAboutAdsWorker
import fr.fenbelix.crosswords.data.workers.RegisterTokenWorker
import fr.fenbelix.crosswords.utils.Utils

open class Crosswords : MultiDexApplication() {

    /**
     * Null until initRemoteConfig runs; fetchRemoteConfig's safe calls make a fetch before then do
     * nothing.
     */
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null

    override fun onCreate() {
        super.onCreate()

        // Runs first so Commons.configuration holds saved values before any later step reads it.
        initRemoteConfig()

        //Load last known premium status
        Utils.loadPremiumLoginInfo(this)

        Utils.setupNotificationsChannels(this)

        Utils.setNightMode(this)

        val config =
            AdjustConfig(this, Commons.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Adjust app secret: placeholder values
        config.setAppSecret(Commons.ADJUST_SECRET_ID, Commons.ADJUST_INFO_1, Commons.ADJUST_INFO_2, Commons.ADJUST_INFO_3, Commons.ADJUST_INFO_4)
        // Returning true lets Adjust open the deferred deep link it received.
        config.setOnDeeplinkResponseListener {
            true
        }
        config.setPreinstallTrackingEnabled(true)
        Adjust.onCreate(config)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Per-callback flag, so the block below runs for the first created activity only, not
            // again on rotation or for later activities.
            var firstTime = true
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (firstTime) {
                    firstTime = false
                    Utils.loadSudoku(activity)
                    Stats.initializeStats(activity)
                    Utils.readMainFile(activity)
                    Utils.readDownloadedFile(activity)
                    DatabaseInitializationWorker.scheduleWork()
                    Utils.setupIAB(activity)
                    Utils.subscribeToPush(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Adjust's session tracking follows activity resume and pause, as forwarded here
                // and below.
                Adjust.onResume()
            }

            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        BackgroundUpdateReceiver.setupUpdate(this)
        InfoAboutAdsWorker.scheduleWork()
        RegisterTokenWorker.scheduleWork()
    }

    private fun initRemoteConfig() {
        FirebaseApp.initializeApp(this)

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60 * 60L).build()
        firebaseRemoteConfig?.setConfigSettingsAsync(configSettings)
        // Saved values load before the fetch so they act as the base that fetched keys overwrite.
        Utils.loadConfigurationFile(this)
        fetchRemoteConfig()
    }

    fun fetchRemoteConfig() {
        firebaseRemoteConfig?.fetchAndActivate()?.addOnCompleteListener {
            if (it.isSuccessful) {
                // An empty prefix returns every key the remote config holds.
                val keys = firebaseRemoteConfig!!.getKeysByPrefix("")
                // Only fields whose names match a remote key change; fields of other types are
                // skipped, so the remote value is ignored.
                for (field in Commons.configuration.javaClass.declaredFields) {
                    try {
                        if (!TextUtils.isEmpty(field.name) && keys.contains(field.name)) {
                            field.isAccessible = true
                            // Remote numbers come as Long and are cut to Int, so values beyond Int
                            // range wrap.
                            if (field.type == Int::class.javaPrimitiveType)
                                field.set(
                                    Commons.configuration,
                                    firebaseRemoteConfig!!.getLong(field.name).toInt()
                                )
                            else if (field.type == Boolean::class.javaPrimitiveType)
                                field.set(
                                    Commons.configuration, firebaseRemoteConfig!!.getBoolean(
                                        field.name
                                    )
                                )
                            else if (field.type == String::class.java)
                                field.set(
                                    Commons.configuration, firebaseRemoteConfig!!.getString(
                                        field.name
                                    )
                                )
                        }
                    } catch (e: Exception) {
                        // Catching per field means one failing field does not stop the fields
                        // after it.
                        Utils.handleException(e)
                    }
                }
                // Runs only after a successful fetch, so a failed fetch leaves the saved file as
                // it was.
                Utils.saveConfigurationFile(this)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Global stats properties are refreshed after each configuration change.
        Stats.setGlobalProperties(this)
    }
}
