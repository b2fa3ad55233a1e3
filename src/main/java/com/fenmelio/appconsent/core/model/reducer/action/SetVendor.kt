package com.fenmelio.appconsent.core.model.reducer.action

import com.fenmelio.appconsent.core.model.ConsentStatus

/**
 * Sets the status (the legitimate interest status when isLegInt) of the vendor with this id.
 */
data class SetVendor(val isLegInt: Boolean, val status: ConsentStatus, val id: Int) : Action
