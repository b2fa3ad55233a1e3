/*
 * Callback for consentable rows, reporting a new status or a request for more detail, keyed by id
 * and type.
 */
package com.fenmelio.appconsent.ui.listener

import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType

interface ConsentableListener {
    fun consentableStatusChanged(consentableId: Int, type: ConsentableType, newStatus: ConsentStatus)
    fun seeMore(consentableId: Int, type: ConsentableType)
}
