/*
 * Pairs each gender option with a fixed integer code, UNKNOWN being 0.
 */
package com.fenmelio.appconsent.core.model.api

enum class GenderType(val type: Int) {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
    OTHER(3)
}
