/*
 * Maps stored hint display codes to a fractional ratio between one sixth and one.
 */
package fr.fenbelix.crosswords.data.model.crossword

enum class HintDisplayType(val type: Int, val ratio: Float) {
    SIMPLE(0, 1.0f),
    HALF(1, 0.5f),
    QUARTER(2, 0.25f),
    THREE_QUARTERS(3, 0.75f),
    ONE_FIFTH(4, 0.2f),
    TWO_FIFTH(5, 0.4f),
    THREE_FIFTH(6, 0.6f),
    FOUR_FIFTH(7, 0.8f),
    ONE_SIXTH(8, 1.0f/6.0f),
    TWO_SIXTH(9, 2.0f/6.0f),
    FOUR_SIXTH(10, 4.0f/6.0f),
    FIVE_SIXTH(11, 5.0f/6.0f);

    companion object {
        /**
         * Unknown codes fall back to SIMPLE, whose ratio is 1.0.
         */
        fun get(type: Int): HintDisplayType {
            return values().firstOrNull { it.type == type } ?: SIMPLE
        }
    }
}
