package com.fenmelio.appconsent.core.provider

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.fenmelio.appconsent.core.model.api.PackageInstalled
import com.fenmelio.appconsent.core.model.api.XChangeData
import com.fenmelio.appconsent.core.model.api.XChangeUserData
import com.fenmelio.appconsent.core.util.getJson
import com.fenmelio.appconsent.core.util.putJson
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * The xChange data last shipped, and the list of installed packages when the host allows it.
 */
class XChangeProvider(private val context: Context, private val prefs: SharedPreferences, private val json: Json) {

    var isAllowPackagesInstalled: Boolean
        get() = prefs.getBoolean(ALLOW_PACKAGES, false)
        set(value) { prefs.edit().putBoolean(ALLOW_PACKAGES, value).apply() }

    var xChangeData: XChangeData?
        get() = prefs.getJson(json, DATA)
        set(value) { prefs.putJson(json, DATA, value) }

    var packagesInstalled: List<PackageInstalled>
        get() = prefs.getJson(json, PACKAGES) ?: emptyList()
        set(value) { prefs.putJson(json, PACKAGES, value) }

    // User data not given again keeps its last shipped value.
    fun generateXChangeData(userData: XChangeUserData?): XChangeData? = XChangeData(
        userData?.gender?.type ?: xChangeData?.gender,
        userData?.birthYear ?: xChangeData?.birthYear,
        Locale.getDefault().toString(),
        "${Build.MANUFACTURER} ${Build.MODEL}"
    )

    fun generatePackagesInstalledList(): List<PackageInstalled> =
        context.packageManager.getInstalledPackages(0).map { PackageInstalled(it.packageName, it.firstInstallTime) }

    private companion object {
        const val ALLOW_PACKAGES = "appconsent_allow_packages_installed"
        const val DATA = "appconsent_xchange_data"
        const val PACKAGES = "appconsent_packages_installed"
    }
}
