/*
 * Holds one hint's text, cell and display type with the start cell and direction of the word it
 * points to, and derives the arrow to draw from those positions.
 */
package fr.fenbelix.crosswords.data.model.crossword.helper

import fr.fenbelix.crosswords.data.model.crossword.HintDisplayType

class HintHelper(
    val hint: String,

    // position of the hint
    val x: Int,
    val y: Int,
    val type: HintDisplayType,

    // position of the referenced word
    val wordX: Int,
    val wordY: Int,

    val isVertical: Boolean,

    val number: Int
) : Comparable<HintHelper> {

    /**
     * Orders by row, then column, then the word's row, with vertical before horizontal; wordX and
     * number are not compared, so hints differing only there compare equal.
     */
    override fun compareTo(other: HintHelper): Int {
        return if (y < other.y) {
            -1
        } else if (y > other.y) {
            1
        } else if (x < other.x) {
            -1
        } else if (x > other.x) {
            1
        } else if (wordY < other.wordY) {
            -1
        } else if (wordY > other.wordY) {
            1
        } else if (isVertical && !other.isVertical) {
            -1
        } else if (!isVertical && other.isVertical) {
            1
        } else {
            0
        }
    }

    /**
     * Example: a hint at (3,2) for a horizontal word starting at (4,2) gets RIGHT, or LONG_RIGHT
     * if vertical; unmatched layouts, such as a hint just above a vertical word, fall back to
     * BOTTOM.
     */
    val arrowType: CrosswordArrow get() {
        return if (y == wordY && x == wordX + 1) {
            CrosswordArrow.LONG_LEFT
        } else if (y == wordY && x == wordX - 1 && isVertical) {
            CrosswordArrow.LONG_RIGHT
        } else if (y == wordY && x == wordX - 1 && !isVertical) {
            CrosswordArrow.RIGHT
        } else if (x == wordX && y == wordY + 1) {
            CrosswordArrow.LONG_TOP
        } else if (x == wordX && y == wordY - 1 && !isVertical) {
            CrosswordArrow.LONG_BOTTOM
        } else {
            CrosswordArrow.BOTTOM
        }
    }
}
