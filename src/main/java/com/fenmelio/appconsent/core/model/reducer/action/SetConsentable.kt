package com.fenmelio.appconsent.core.model.reducer.action

import com.fenmelio.appconsent.core.model.ConsentStatus

/**
 * Sets the status (the legitimate interest status when isLegInt) of the consentable with this id.
 */
data class SetConsentable(val isLegInt: Boolean, val status: ConsentStatus, val id: Int) : Action
