package com.fenmelio.appconsent.core.model

/**
 * Status of a choice; value is the code the reducer state holds.
 */
enum class ConsentStatus(val value: Int) {
    UNDEFINED(-1),
    PENDING(0),
    ALLOWED(1),
    DISALLOWED(2),
    MIXED(3);

    companion object {
        /**
         * Unknown codes give UNDEFINED rather than failing; for example, 7 gives UNDEFINED.
         */
        fun getConsentStatus(value: Int): ConsentStatus = values().firstOrNull { it.value == value } ?: UNDEFINED
    }
}
