package com.fenmelio.appconsent.core.model.reducer

import com.fenmelio.appconsent.core.model.BannerType
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType
import kotlinx.serialization.Serializable

/**
 * The consent state the store holds: the notice content with the user's choices (statuses are
 * ConsentStatus values), the vendor list version, and the TC string made from the choices.
 */
@Serializable
data class State(
    val consentString: String? = null,
    val gvlVersion: Int = 0,
    val consents: Consents = Consents()
)

@Serializable
data class Consents(
    val consentables: List<ConsentableReducer> = emptyList(),
    val stacks: List<StackReducer> = emptyList(),
    val vendors: List<VendorReducer> = emptyList()
) {
    /**
     * IAB bit field: character n is '1' when the item of IAB id n is allowed (by legitimate
     * interest when li), for the consentables of type, or the vendors when type is null.
     */
    fun bitField(type: ConsentableType?, li: Boolean = false, size: Int? = null): String {
        // Vendors have no type, so a null type selects them.
        val items = if (type == null) vendors.map { Triple(it.iabId, it.status, it.legintStatus) }
        else consentables.filter { it.type == type.value }.map { Triple(it.iabId, it.status, it.legintStatus) }
        // Items sharing an IAB id all count, so one allowed item sets the bit.
        val allowed = items.filter { (if (li) it.third else it.second) == ConsentStatus.ALLOWED.value }.map { it.first }
        // The first character is IAB id 1. With no size, the length is the highest IAB id, so no
        // items give an empty string. For example, allowed ids 1 and 3 with size 4 give 1010.
        return (1..(size ?: items.maxOfOrNull { it.first } ?: 0)).joinToString("") { if (it in allowed) "1" else "0" }
    }
}

/**
 * Texts keyed by language code.
 */
@Serializable
data class I18nText(val values: Map<String, String> = emptyMap())

/**
 * Statuses default to 0 (PENDING), so items whose status is missing count as undecided.
 */
@Serializable
data class ConsentableReducer(
    val id: Int,
    val iabId: Int = 0,
    val type: Int,
    val name: I18nText = I18nText(),
    val description: I18nText = I18nText(),
    val descriptionLegal: I18nText = I18nText(),
    val bannerType: BannerType? = null,
    val status: Int = 0,
    val legintStatus: Int = 0
)

@Serializable
data class StackReducer(
    val id: Int,
    val iabId: Int = 0,
    val name: I18nText = I18nText(),
    val description: I18nText = I18nText(),
    val consentables: List<Int> = emptyList(),
    val status: Int = 0,
    val legintStatus: Int = 0
)

/**
 * A vendor and the consentables it uses by consent and by legitimate interest.
 */
@Serializable
data class VendorReducer(
    val id: Int,
    val iabId: Int = 0,
    val name: String = "",
    val policyUrl: String? = null,
    val consentables: List<Int> = emptyList(),
    val legintConsentables: List<Int> = emptyList(),
    val status: Int = 0,
    val legintStatus: Int = 0
)
