package com.fenmelio.appconsent.core.model.reducer.action

import com.fenmelio.appconsent.core.model.ConsentStatus

/**
 * Sets the status (the legitimate interest status when isLegInt) of the stack and each of its consentables with this id.
 */
data class SetStack(val isLegInt: Boolean, val status: ConsentStatus, val id: Int) : Action
