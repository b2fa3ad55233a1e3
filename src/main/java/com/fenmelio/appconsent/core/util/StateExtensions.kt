package com.fenmelio.appconsent.core.util

import android.content.SharedPreferences
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.core.model.reducer.State
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// IAB special feature 1: use precise geolocation data.
fun State?.specialFeatureGeolocationAllowed(): Boolean = this?.consents?.consentables.orEmpty().any {
    it.type == ConsentableType.SPECIAL_FEATURE.value && it.iabId == 1 && it.status == ConsentStatus.ALLOWED.value
}

// xChange shares the user's data with partners, so it needs every IAB purpose allowed.
fun State?.hasXchangePermission(): Boolean = this?.consents?.consentables.orEmpty()
    .filter { it.type == ConsentableType.PURPOSE.value && it.iabId > 0 }
    .let { it.isNotEmpty() && it.all { c -> c.status == ConsentStatus.ALLOWED.value } }

internal inline fun <reified T> SharedPreferences.getJson(json: Json, key: String): T? =
    getString(key, null)?.let { json.decodeFromString<T>(it) }

internal inline fun <reified T> SharedPreferences.putJson(json: Json, key: String, value: T): Boolean =
    edit().putString(key, json.encodeToString(value)).commit()
