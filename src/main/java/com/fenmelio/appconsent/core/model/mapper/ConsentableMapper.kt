package com.fenmelio.appconsent.core.model.mapper

import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.core.model.reducer.State

/**
 * Each consentable lists the vendors that use it, marked as leg vendors when they use it by
 * legitimate interest.
 */
class ConsentableMapper(private val mVendorMapper: VendorMapper) : Mapper<State?, List<Consentable>> {

    override fun mapFrom(from: State?): List<Consentable> {
        // A null state gives an empty list.
        val consents = from?.consents ?: return emptyList()
        // first throws NoSuchElementException on a type code outside 1 to 4. A vendor listed under
        // this id both by consent and by legitimate interest appears once, marked as a leg vendor.
        return consents.consentables.map { c ->
            Consentable(
                c.id, c.iabId, ConsentableType.values().first { it.value == c.type },
                c.name.values, c.description.values, c.descriptionLegal.values,
                ConsentStatus.getConsentStatus(c.status), ConsentStatus.getConsentStatus(c.legintStatus),
                consents.vendors.filter { c.id in it.consentables || c.id in it.legintConsentables }
                    .map { mVendorMapper.map(it, c.id in it.legintConsentables) },
                c.bannerType
            )
        }
    }
}
