/*
 * Stores each emitted id as the user id, clearing stored consents first when it replaces a
 * different non-blank id, then signals Unit downstream.
 */
package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

internal class CheckAdIdMapCollector(private val downstream: FlowCollector<Unit>, private val owner: CheckAdIdMapFlow) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val oldId = owner.common.mUserProvider.userId
        if (oldId.isBlank()) {
            owner.common.mUserProvider.userId = value
        } else if (oldId != value) {
            owner.common.mConsentProvider.clearConsents()
            owner.common.mUserProvider.userId = value
        }
        // Emitted for every value, including an unchanged id.
        downstream.emit(Unit)
    }
}
