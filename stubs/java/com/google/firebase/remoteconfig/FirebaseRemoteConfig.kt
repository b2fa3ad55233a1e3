// Stand-in for Firebase Remote Config, which no registry serves, with only the members that the app
// calls. fetchAndActivate reads the values of the local properties file that the system property
// "crosswords.remoteconfig" names; with no such setting, or a file that can't be read, the fetch
// fails and the values stay as they were.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 0L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var values = emptyMap<String, String>()

    /**
     * The settings are ignored here, whereas Firebase applies the minimum fetch interval.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> = try {
        val path = System.getProperty("crosswords.remoteconfig") ?: throw FileNotFoundException("no remote config source set")
        val properties = Properties().apply { File(path).reader().use { load(it) } }
        // The switch that opens the paid games to all stays with the publisher: no local file sets it.
        val fetched = (properties.stringPropertyNames() - "makeGamesFreeForAll").associateWith { properties.getProperty(it) }
        val changed = fetched != values
        values = fetched
        Tasks.forResult(changed)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getKeysByPrefix(prefix: String): Set<String> = values.keys.filter { it.startsWith(prefix) }.toSet()

    fun getLong(key: String): Long = values[key]?.trim()?.toLongOrNull() ?: 0L

    /**
     * Firebase also reads "t" and "y" as true; here only these four spellings count.
     */
    fun getBoolean(key: String): Boolean = values[key]?.trim()?.lowercase() in setOf("true", "1", "yes", "on")

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private val config by lazy { FirebaseRemoteConfig() }
        @JvmStatic fun getInstance() = config
    }
}
