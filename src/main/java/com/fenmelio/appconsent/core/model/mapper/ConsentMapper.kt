/*
 * Turns a possibly null reducer State into a Consent. Consentables and vendors come from the two
 * injected mappers, and each stack reducer becomes a Stack holding the consentables whose ids it
 * lists, with its status values converted through ConsentStatus.
 */
package com.fenmelio.appconsent.core.model.mapper

import com.fenmelio.appconsent.core.model.Consent
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.Stack
import com.fenmelio.appconsent.core.model.reducer.StackReducer
import com.fenmelio.appconsent.core.model.reducer.State

class ConsentMapper(
    private val mConsentableMapper: ConsentableMapper,
    private val mVendorMapper: VendorMapper
) : Mapper<State?, Consent> {

    override fun mapFrom(from: State?): Consent {
        val consentables = mConsentableMapper.mapFrom(from)
        // A null state or null consents both yield no stacks.
        val stacks = from?.consents?.stacks.orEmpty()
        // The empty check is required, since isInStack calls reduce, which throws on an empty
        // list.
        val stackConsentables =
            if (stacks.isEmpty()) emptyList()
            else consentables.filter { consentable -> isInStack(consentable, stacks) }

        return Consent(
            consentables = consentables,
            stacks = if (stacks.isEmpty()) emptyList() else mapStacks(stacks, stackConsentables),
            vendors = mVendorMapper.mapFrom(from)
        )
    }

    private fun isInStack(consentable: Consentable, stacks: List<StackReducer>): Boolean {
        // Concatenates every stack's id list: [a, b] and [b, c] give [a, b, b, c], so consentable
        // b matches.
        return stacks.map { it.consentables }.reduce { acc, list -> acc + list }
            .contains(consentable.id)
    }

    private fun mapStacks(stacks: List<StackReducer>, consentables: List<Consentable>): List<Stack> {
        return stacks.map { stack ->
            Stack(
                id = stack.id, name = stack.name.values, description = stack.description.values,
                consentables = consentables.filter { consentable ->
                    stack.consentables.contains(consentable.id)
                },
                status = ConsentStatus.getConsentStatus(stack.status),
                legintStatus = ConsentStatus.getConsentStatus(stack.legintStatus)
            )
        }
    }

}
