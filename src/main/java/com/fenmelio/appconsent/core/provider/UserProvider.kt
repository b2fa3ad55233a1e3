package com.fenmelio.appconsent.core.provider

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.UUID

/**
 * The user's id on the consent server (made once per install) and the advertising id.
 */
class UserProvider(private val context: Context, private val prefs: SharedPreferences) {

    var userId: String
        get() = prefs.getString(USER_ID, null) ?: UUID.randomUUID().toString().also { userId = it }
        set(value) { prefs.edit().putString(USER_ID, value).apply() }

    var adId: String?
        get() = prefs.getString(AD_ID, null)
        set(value) { prefs.edit().putString(AD_ID, value).apply() }

    // Null where Google Play services give no advertising id.
    fun loadAdId(): Flow<String?> = flow {
        emit(runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context).id }.getOrNull())
    }

    private companion object {
        const val USER_ID = "appconsent_user_id"
        const val AD_ID = "appconsent_ad_id"
    }
}
