package com.fenmelio.appconsent.core.model

/**
 * Kind of a consentable, after the IAB TCF; value is the code the reducer state holds.
 */
enum class ConsentableType(val value: Int) {
    /**
     * Codes 1 to 4 are also the wire codes, through the proto typealias.
     */
    PURPOSE(1),
    SPECIAL_PURPOSE(2),
    FEATURE(3),
    SPECIAL_FEATURE(4)
}
