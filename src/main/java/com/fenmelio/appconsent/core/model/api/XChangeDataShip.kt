/*
 * Carries one serializable payload of consent id, build number, exchange data, installed packages,
 * locations and collection time, built only through the nested builder since the constructor is
 * private. Setters return the builder for chaining, and fields never set stay null.
 */
package com.fenmelio.appconsent.core.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class XChangeDataShip private constructor(
    @SerialName("appconsentID") val appConsentId: String?,
    @SerialName("buildID") val buildId: Int?,
    val data: XChangeData?,
    val packagesInstalled: List<PackageInstalled>?,
    @SerialName("geoloc") val geolocations: List<Location>?,
    val collectedAt: String?,
) {
    class Builder(
        private var appConsentId: String? = null,
        private var buildId: Int? = null,
        private var data: XChangeData? = null,
        private var packagesInstalled: List<PackageInstalled>? = null,
        private var geolocations: List<Location>? = null,
        private var collectedAt: String? = null
    ) {
        fun appConsentId(appConsentId: String) = apply { this.appConsentId = appConsentId }
        fun buildId(buildId: Int) = apply { this.buildId = buildId }
        /**
         * Accepts null, like packagesInstalled, so an earlier value can be cleared; the id, build,
         * time and location setters cannot.
         */
        fun data(data: XChangeData?) = apply { this.data = data }
        fun packagesInstalled(packagesInstalled: List<PackageInstalled>?) =
            apply { this.packagesInstalled = packagesInstalled }

        fun collectedAt(collectedAt: String) = apply { this.collectedAt = collectedAt }
        fun geolocations(locations: List<Location>) = apply { this.geolocations = locations }

        fun build() = XChangeDataShip(
            appConsentId,
            buildId,
            data,
            packagesInstalled,
            geolocations,
            collectedAt
        )
    }
}
