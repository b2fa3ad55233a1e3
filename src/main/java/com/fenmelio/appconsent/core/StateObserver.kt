/*
 * Property delegate that reacts to a changed State by mapping it to consentables, notifying
 * location listeners when geolocation is involved, and then telling every notice listener that
 * consent was given.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.listener.AppConsentNoticeListener
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.reducer.State
import com.fenmelio.appconsent.core.util.specialFeatureGeolocationAllowed
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class StateObserver(initialValue: State?, private val common: AppConsentCommon) : ObservableProperty<State?>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: State?, newValue: State?) {
        // Assigning an equal state triggers no notifications.
        if (oldValue != newValue) {
            val consentables = common.mConsentableMapper.mapFrom(newValue)
            if (consentables.any(Consentable::isGeolocation)
                || newValue.specialFeatureGeolocationAllowed()
            ) {
                common.mLocationListeners.forEach {
                    // Each listener gets true if location is allowed for the geolocation
                    // consentables or if the special feature permits geolocation.
                    it.onResult(common.locationAllowed(consentables.filter(Consentable::isGeolocation)) || newValue.specialFeatureGeolocationAllowed())
                }
            }
            common.mNoticeListeners.forEach(AppConsentNoticeListener::onConsentGiven)
        }
    }
}
