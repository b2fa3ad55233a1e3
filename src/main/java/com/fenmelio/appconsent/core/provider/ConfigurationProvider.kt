package com.fenmelio.appconsent.core.provider

import android.content.SharedPreferences
import com.fenmelio.appconsent.core.model.api.proto.HelloReply
import com.fenmelio.appconsent.core.util.getJson
import com.fenmelio.appconsent.core.util.putJson
import kotlinx.serialization.json.Json

/**
 * The last hello reply, and the vendor list version and CMP hash of the last saved consents.
 */
class ConfigurationProvider(private val prefs: SharedPreferences, private val json: Json) {

    /**
     * Read and written as JSON under a single key.
     */
    var helloReply: HelloReply?
        get() = prefs.getJson(json, HELLO_REPLY)
        set(value) { prefs.putJson(json, HELLO_REPLY, value) }

    var lastGvlVersion: Int
        get() = prefs.getInt(LAST_GVL_VERSION, 0)
        set(value) { prefs.edit().putInt(LAST_GVL_VERSION, value).apply() }

    /**
     * Empty when nothing was stored, never null.
     */
    var lastCmpHash: String
        get() = prefs.getString(LAST_CMP_HASH, null).orEmpty()
        set(value) { prefs.edit().putString(LAST_CMP_HASH, value).apply() }

    private companion object {
        const val HELLO_REPLY = "appconsent_hello_reply"
        const val LAST_GVL_VERSION = "appconsent_last_gvl_version"
        const val LAST_CMP_HASH = "appconsent_last_cmp_hash"
    }
}
