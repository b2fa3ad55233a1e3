package com.fenmelio.appconsent.core.model.reducer

import android.util.Base64
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.core.model.api.proto.VendorList
import com.fenmelio.appconsent.core.model.reducer.action.AcceptAll
import com.fenmelio.appconsent.core.model.reducer.action.Action
import com.fenmelio.appconsent.core.model.reducer.action.RefuseAll
import com.fenmelio.appconsent.core.model.reducer.action.SetConsentable
import com.fenmelio.appconsent.core.model.reducer.action.SetStack
import com.fenmelio.appconsent.core.model.reducer.action.SetVendor
import com.fenmelio.appconsent.core.provider.ResourceProvider
import java.util.Locale

/**
 * Stand-in for the consent store script (ResourceProvider.reducerUrl), which the SDK ran in a
 * JavaScript engine that is not available here: the same state transitions, written in Kotlin.
 * Each action gives a new state; stack statuses follow their consentables, and the TC string is
 * made again from the choices.
 */
internal object Reducer {

    fun reduce(state: State, action: Action): State {
        val c = state.consents
        val consents = when (action) {
            // Both statuses of every consentable and every vendor are set. Stacks then follow
            // through withStackStatus.
            AcceptAll, RefuseAll -> {
                val v = (if (action == AcceptAll) ConsentStatus.ALLOWED else ConsentStatus.DISALLOWED).value
                c.copy(
                    consentables = c.consentables.map { it.copy(status = v, legintStatus = v) },
                    vendors = c.vendors.map { it.copy(status = v, legintStatus = v) }
                )
            }
            is SetConsentable -> c.copy(consentables = c.consentables.map {
                if (it.id == action.id) it.set(action.isLegInt, action.status) else it
            })
            is SetStack -> {
                // An unknown stack id changes nothing.
                val ids = c.stacks.firstOrNull { it.id == action.id }?.consentables.orEmpty()
                c.copy(consentables = c.consentables.map { if (it.id in ids) it.set(action.isLegInt, action.status) else it })
            }
            is SetVendor -> c.copy(vendors = c.vendors.map {
                // Only the chosen status field of the matching vendor changes.
                if (it.id != action.id) it
                else if (action.isLegInt) it.copy(legintStatus = action.status.value) else it.copy(status = action.status.value)
            })
            else -> c
        }.withStackStatus()
        // The TC string is rebuilt from the new consents on every action.
        return state.copy(consents = consents, consentString = encodeTcString(state.gvlVersion, consents))
    }

    /**
     * The state for a new notice content: choices already made are kept, new items are pending.
     */
    fun load(state: State?, list: VendorList): State {
        // With no old state, each item keeps the status the list brings, which is PENDING by
        // default.
        val old = state?.consents ?: Consents()
        val consents = Consents(
            list.consentables.map { n ->
                old.consentables.firstOrNull { it.id == n.id }?.let { n.copy(status = it.status, legintStatus = it.legintStatus) } ?: n
            },
            list.stacks,
            list.vendors.map { n ->
                old.vendors.firstOrNull { it.id == n.id }?.let { n.copy(status = it.status, legintStatus = it.legintStatus) } ?: n
            }
        ).withStackStatus()
        // The old TC string is kept until the next action rebuilds it.
        return State(state?.consentString, list.gvlVersion, consents)
    }

    private fun ConsentableReducer.set(isLegInt: Boolean, status: ConsentStatus) =
        if (isLegInt) copy(legintStatus = status.value) else copy(status = status.value)

    // Pending when one is pending, else the common status, else mixed.
    private fun combine(statuses: List<Int>): Int = when {
        ConsentStatus.PENDING.value in statuses -> ConsentStatus.PENDING.value
        // For example, [1,1] gives 1, [1,2] gives 3 (MIXED), and [0,1] gives 0.
        statuses.distinct().size == 1 -> statuses[0]
        else -> ConsentStatus.MIXED.value
    }

    private fun Consents.withStackStatus() = copy(stacks = stacks.map { stack ->
        val items = consentables.filter { it.id in stack.consentables }
        // A stack none of whose consentables exist keeps its stored statuses.
        if (items.isEmpty()) stack
        else stack.copy(status = combine(items.map { it.status }), legintStatus = combine(items.map { it.legintStatus }))
    })

    /**
     * The IAB TCF v2.2 TC string (core segment) of the choices. No registered CMP id is known, so
     * CmpId is 0; the publisher country is unknown ("AA").
     */
    fun encodeTcString(gvlVersion: Int, c: Consents, now: Long = System.currentTimeMillis()): String {
        val b = StringBuilder()
        fun put(value: Long, bits: Int) {
            for (i in bits - 1 downTo 0) b.append(if ((value shr i) and 1L == 1L) '1' else '0')
        }
        // Deciseconds at the start of the UTC day. For example, 90_000_000 ms is day 1, which
        // gives 864_000.
        val day = now / 86_400_000 * 864_000
        // Any language that is not two letters falls back to EN.
        val language = Locale.getDefault().language.uppercase(Locale.ROOT).takeIf { it.matches(Regex("[A-Z]{2}")) } ?: "EN"
        // Version 2, then Created and LastUpdated, CmpId, CmpVersion and ConsentScreen 1, each at
        // its TCF bit width.
        put(2, 6); put(day, 36); put(day, 36); put(0, 12); put(ResourceProvider.versionCode.toLong(), 12); put(1, 6)
        // Each letter becomes 6 bits with A as 0; for example, FR gives 5 and 17.
        language.forEach { put((it - 'A').toLong(), 6) }
        // Vendor list version, then policy version 4, IsServiceSpecific 1 and UseNonStandardTexts
        // 0.
        put(gvlVersion.toLong(), 12); put(4, 6); put(1, 1); put(0, 1)
        b.append(c.bitField(ConsentableType.SPECIAL_FEATURE, size = 12))
        b.append(c.bitField(ConsentableType.PURPOSE, size = 24))
        b.append(c.bitField(ConsentableType.PURPOSE, true, 24))
        // PurposeOneTreatment 0, then a publisher country of two zero letters, which reads as AA.
        put(0, 1); put(0, 12)
        for (li in listOf(false, true)) {
            val vendors = c.bitField(null, li)
            // MaxVendorId equals the field length, since the field runs up to the highest IAB id.
            // The range flag is 0, meaning bit-field encoding follows.
            put(vendors.length.toLong(), 16); put(0, 1); b.append(vendors)
        }
        // Zero publisher restrictions.
        put(0, 12)
        // Padded to whole bytes before the unpadded base64url encoding the TC string uses.
        while (b.length % 8 != 0) b.append('0')
        val bytes = ByteArray(b.length / 8) { b.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
