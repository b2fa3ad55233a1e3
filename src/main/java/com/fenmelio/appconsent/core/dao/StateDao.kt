package com.fenmelio.appconsent.core.dao

import android.content.SharedPreferences
import com.fenmelio.appconsent.core.model.reducer.State
import com.fenmelio.appconsent.core.util.getJson
import com.fenmelio.appconsent.core.util.putJson
import kotlinx.serialization.json.Json

/**
 * Keeps the consent state in the preferences, as JSON.
 */
class StateDao(private val prefs: SharedPreferences, private val json: Json) {
    fun getState(): State? = prefs.getJson(json, KEY)
    fun save(state: State): Boolean = prefs.putJson(json, KEY, state)
    /**
     * commit writes synchronously, so the state is off disk when this returns; the Boolean tells
     * whether the write succeeded.
     */
    fun clear() = prefs.edit().remove(KEY).commit()

    private companion object {
        const val KEY = "appconsent_state"
    }
}
