package com.fenmelio.appconsent.core.provider

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import com.fenmelio.appconsent.core.dao.StateDao
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.core.model.reducer.Reducer
import com.fenmelio.appconsent.core.model.reducer.State
import com.fenmelio.appconsent.core.model.reducer.action.Action
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * The consent store, and the consents as saved: the IAB TCF keys that ad SDKs read from the
 * default preferences, the expiry times and the sync flags.
 */
class ConsentProvider(private val context: Context, private val prefs: SharedPreferences, private val stateDao: StateDao) {

    /**
     * Both are held in memory only. A new instance needs setReducer and then createStore before
     * dispatch.
     */
    private var reducer: String? = null
    private var store: String? = null

    val consentString: String? get() = prefs.getString(TC_STRING, null)
    val vendorConsents: String? get() = prefs.getString(VENDOR_CONSENTS, null)
    val vendorLegitimateInterests: String? get() = prefs.getString(VENDOR_LEGITIMATE_INTERESTS, null)
    val purposeConsents: String? get() = prefs.getString(PURPOSE_CONSENTS, null)
    val purposeLegitimateInterests: String? get() = prefs.getString(PURPOSE_LEGITIMATE_INTERESTS, null)
    val specialFeatureOptIns: String? get() = prefs.getString(SPECIAL_FEATURES_OPT_INS, null)
    /**
     * Stored as an Int, as the IAB key requires; only 1 counts as subject to GDPR.
     */
    val isSubjectToGdpr: Boolean get() = prefs.getInt(GDPR_APPLIES, 0) == 1
    /**
     * 0 when nothing was saved, and also after clearConsents.
     */
    val noticeExpirationTime: Long get() = prefs.getLong(NOTICE_EXPIRATION, 0)
    val geolocationExpirationTime: Long get() = prefs.getLong(GEOLOCATION_EXPIRATION, 0)

    var needToUpdate: Boolean
        get() = prefs.getBoolean(NEED_TO_UPDATE, false)
        set(value) { prefs.edit().putBoolean(NEED_TO_UPDATE, value).apply() }

    var isSyncNeeded: Boolean
        get() = prefs.getBoolean(SYNC_NEEDED, false)
        set(value) { prefs.edit().putBoolean(SYNC_NEEDED, value).commit() }

    var externalIds: Map<String, String>
        get() = prefs.getString(EXTERNAL_IDS, null)?.let { Json.decodeFromString<Map<String, String>>(it) } ?: emptyMap()
        set(value) { prefs.edit().putString(EXTERNAL_IDS, Json.encodeToString(value)).apply() }

    // GDPR applies in the EEA, the UK and Switzerland, by the SIM's country, else the locale's.
    fun updateSubjectToGdprInCache() {
        val sim = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
        // A blank or missing SIM country falls back to the locale's. For example, SIM "fr" gives
        // FR, which is in the list.
        val country = (sim?.takeIf { it.isNotBlank() } ?: Locale.getDefault().country).uppercase(Locale.ROOT)
        // Written as 0 for other countries, so the key is set after every call.
        prefs.edit().putInt(GDPR_APPLIES, if (country in GDPR_COUNTRIES.split(' ')) 1 else 0).apply()
    }

    // The store script needs a JavaScript engine; Reducer does its work, so the script is only named.
    fun setReducer(reducer: String): Flow<String> = flow {
        this@ConsentProvider.reducer = reducer
        emit(reducer)
    }

    fun createStore(): Flow<String> = flow {
        // Throws IllegalStateException unless setReducer ran first on this instance. The store
        // holds the same text as the reducer.
        store = checkNotNull(reducer) { "No reducer set" }
        emit(store!!)
    }

    // The new state; the caller saves it.
    fun dispatch(action: Action): Flow<State> = flow {
        // Throws before reducing when no store exists. The state is read fresh from StateDao on
        // each call, and a missing one starts from State().
        checkNotNull(store) { "The consent store is not created yet" }
        emit(Reducer.reduce(stateDao.getState() ?: State(), action))
    }

    /**
     * Records the state's consents as given, for the notice's lifetime, and to be sent.
     */
    fun saveConsents(state: State) {
        val c = state.consents
        // Notice and geolocation consents expire together, 395 days after saving.
        val expiration = ResourceProvider.getTimeInMillis() + CONSENT_LIFETIME
        // commit puts the IAB keys on disk before this returns. NEED_TO_UPDATE is cleared and
        // SYNC_NEEDED marks the consents to be sent.
        prefs.edit()
            .putString(TC_STRING, state.consentString)
            .putString(VENDOR_CONSENTS, c.bitField(null))
            .putString(VENDOR_LEGITIMATE_INTERESTS, c.bitField(null, true))
            .putString(PURPOSE_CONSENTS, c.bitField(ConsentableType.PURPOSE))
            .putString(PURPOSE_LEGITIMATE_INTERESTS, c.bitField(ConsentableType.PURPOSE, true))
            .putString(SPECIAL_FEATURES_OPT_INS, c.bitField(ConsentableType.SPECIAL_FEATURE))
            .putLong(NOTICE_EXPIRATION, expiration)
            .putLong(GEOLOCATION_EXPIRATION, expiration)
            .putBoolean(NEED_TO_UPDATE, false)
            .putBoolean(SYNC_NEEDED, true)
            .commit()
    }

    fun clearConsents() {
        val editor = prefs.edit()
        // GDPR_APPLIES and EXTERNAL_IDS are kept; the stored state is removed as well.
        listOf(TC_STRING, VENDOR_CONSENTS, VENDOR_LEGITIMATE_INTERESTS, PURPOSE_CONSENTS, PURPOSE_LEGITIMATE_INTERESTS,
            SPECIAL_FEATURES_OPT_INS, NOTICE_EXPIRATION, GEOLOCATION_EXPIRATION, NEED_TO_UPDATE, SYNC_NEEDED).forEach { editor.remove(it) }
        editor.commit()
        stateDao.clear()
    }

    private companion object {
        const val TC_STRING = "IABTCF_TCString"
        const val VENDOR_CONSENTS = "IABTCF_VendorConsents"
        const val VENDOR_LEGITIMATE_INTERESTS = "IABTCF_VendorLegitimateInterests"
        const val PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests"
        const val SPECIAL_FEATURES_OPT_INS = "IABTCF_SpecialFeaturesOptIns"
        const val GDPR_APPLIES = "IABTCF_gdprApplies"
        const val NOTICE_EXPIRATION = "appconsent_notice_expiration"
        const val GEOLOCATION_EXPIRATION = "appconsent_geolocation_expiration"
        const val NEED_TO_UPDATE = "appconsent_need_to_update"
        const val SYNC_NEEDED = "appconsent_sync_needed"
        const val EXTERNAL_IDS = "appconsent_external_ids"
        /**
         * 395 days, which is 34_128_000_000 ms.
         */
        const val CONSENT_LIFETIME = 395L * 24 * 3600 * 1000 // 13 months
        const val GDPR_COUNTRIES =
            "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB CH"
    }
}
