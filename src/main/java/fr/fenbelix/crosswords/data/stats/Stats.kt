/*
 * Sends analytics events to Firebase Analytics after turning their parameters into short
 * normalized strings, and also sends screen views to a page-view tracker. initializeStats must run
 * first, because until it stores the Firebase instance every Firebase call is skipped through the
 * null-safe field. setGlobalProperties tags the user with environment, device type, ids, status
 * and orientation. CheckSubscriptionWorker calls it again after each subscription check.
 */
package fr.fenbelix.crosswords.data.stats

import android.content.Context
import android.os.Bundle

import com.example.wysistat.Wysistat
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenmelio.appconsent.ui.AppConsentUI

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.utils.Utils

object Stats {
    private const val MAX_CHAR_VALUE = 100
    private var firebaseAnalytics : FirebaseAnalytics? = null

    /**
     * A null context leaves everything untouched, including the consent object kept in Commons.
     */
    fun initializeStats(context: Context?) {
        context?.let {
            firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            setGlobalProperties(it)
            Commons.sAppConsent = AppConsentUI(it, "YOUR_APPCONSENT_APP_KEY")
        }
    }

    fun logActionEvent(
        context: Context?, i18NKey: String, extras: Bundle?
    ) {
        logEvent(context, i18NKey, extras)
    }

    /**
     * Screen events go to both sinks, while logActionEvent skips the page-view tracker.
     */
    fun logScreenEvent(
        context: Context?, i18NKey: String, extras: Bundle?
    ) {
        logWysiStat(context, i18NKey, extras)
        logEvent(context, i18NKey, extras)
    }

    private fun logEvent(
        context: Context?, i18NKey: String, extras: Bundle?
    ) {
        logFirebaseStat(i18NKey, formatBundle(extras))
    }

    private fun logFirebaseStat(i18NKey: String, extras: Bundle?) {
        firebaseAnalytics?.logEvent(i18NKey, extras)
    }

    /**
     * userStatus is chosen in order: premium beats a logged-in user, which beats anonymous. When
     * there is no user, the id properties receive null values.
     */
    fun setGlobalProperties(context: Context?) {
        firebaseAnalytics?.setUserProperty("environnement", "production")
        val isTablet = context?.resources?.getBoolean(R.bool.is_tablet) ?: false
        firebaseAnalytics?.setUserProperty("deviceType", if (isTablet) "tablet" else "mobile")
        firebaseAnalytics?.setUserProperty("aId", Commons.user?.id)
        firebaseAnalytics?.setUserProperty("fenbelixUserId", Commons.user?.legacyId?.toString())
        firebaseAnalytics?.setUserProperty(
            "userStatus",
            when {
                Utils.isPremium() -> "abonne"
                Commons.user != null -> "inscrit"
                else -> "simpleInternaute"
            }
        )
        firebaseAnalytics?.setUserProperty("subscriptionStatus", Commons.user?.getStatCategory())

        val orientation =
            if (Utils.isLandscapeOrientation(context)) "paysage"
            else "portrait"
        firebaseAnalytics?.setUserProperty("screenOrientation", orientation)
    }

    /**
     * Copies extras into a new Bundle where every value is a string. Null values are dropped.
     * Strings are normalized and cut to MAX_CHAR_VALUE characters. Other types go through toString
     * without normalizing. For example, a 150-character string keeps its first 100 characters.
     */
    private fun formatBundle(extras: Bundle?): Bundle? {
        if (extras == null) return null
        var bundle = Bundle()
        for (key in extras.keySet()) {
            if (extras.get(key) == null) continue
            if (extras.get(key) is String) {
                // A string of exactly 100 characters takes the else branch, where substring(0,
                // 100) keeps it whole.
                if ((extras.get(key) as String).length < MAX_CHAR_VALUE) bundle.putString(
                    key,
                    Utils.normalizeString(extras.get(key).toString())
                )
                else {
                    val str = extras.get(key).toString()
                    val subStr = str.substring(0, MAX_CHAR_VALUE)
                    bundle.putString(key, Utils.normalizeString(subStr))
                }
            } else bundle.putString(key, extras.get(key).toString())
        }
        return bundle
    }

    private fun logWysiStat(
        context: Context?, i18NKey: String, extras: Bundle?
    ) {
        try {
            // With key "x" and pageName "home" the page becomes "x_home". A missing or empty
            // pageName leaves just the key.
            var pageName =
                if (extras?.getString("pageName")?.isNullOrEmpty() == false) (i18NKey + "_" + extras!!.getString(
                    "pageName"
                )) else i18NKey
            val wysistat = Wysistat(context, "lefigaro_app", pageName)
            wysistat.send()
        } catch (e: Exception) {
            Utils.handleException(e)
        }
    }
}
