package com.fenmelio.appconsent.core.model

import kotlinx.serialization.Serializable

/**
 * A purpose or feature the user decides on; texts are keyed by language code.
 */
@Serializable
data class Consentable(
    val id: Int,
    val iabId: Int,
    val type: ConsentableType,
    val name: Map<String, String>,
    val description: Map<String, String>,
    val descriptionLegal: Map<String, String>,
    val status: ConsentStatus,
    val legIntStatus: ConsentStatus,
    val vendors: List<Vendor> = emptyList(),
    val bannerType: BannerType? = null
) {
    /**
     * True for either geolocation banner. A null bannerType means the consentable is shown in the
     * notice list instead.
     */
    val isGeolocation: Boolean
        get() = bannerType == BannerType.GEOLOCATION_AD || bannerType == BannerType.GEOLOCATION_MARKET
}
