/*
 * Asks for location permission and starts sharing only once it is granted.
 */
package com.fenmelio.appconsent.core

internal fun AppConsentCommon.requestShareUserLocation(interval: Long) {
    mLocationTrackerProvider.requestLocationPermission {
        if (it) {
            shareUserLocation(interval)
        }
    }
}
