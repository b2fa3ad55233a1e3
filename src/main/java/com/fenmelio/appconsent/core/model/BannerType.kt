package com.fenmelio.appconsent.core.model

/**
 * Banner a consentable is shown in, when it is not shown in the notice list.
 */
enum class BannerType {
    /**
     * Either value makes Consentable.isGeolocation true.
     */
    GEOLOCATION_AD,
    GEOLOCATION_MARKET
}
