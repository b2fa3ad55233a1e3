/*
 * Lists the arrow shapes a crossword hint can show, each with its drawable and an Android Gravity;
 * HintHelper.arrowType chooses one.
 */
package fr.fenbelix.crosswords.data.model.crossword.helper

import android.view.Gravity

import fr.fenbelix.crosswords.R

enum class CrosswordArrow(
    val gfx: Int,
    val gravity: Int
) {
    RIGHT(
        R.drawable.crossword_arrow_right,
        Gravity.CENTER_VERTICAL
    ),
    BOTTOM(
        R.drawable.crossword_arrow_bottom,
        Gravity.CENTER_HORIZONTAL
    ),
    LONG_BOTTOM(
        R.drawable.crossword_long_arrow_bottom,
        Gravity.LEFT
    ),
    /**
     * Gravity flags combine with a bitwise or, placing this arrow at the bottom-left.
     */
    LONG_TOP(
        R.drawable.crossword_long_arrow_top,
        Gravity.BOTTOM or Gravity.LEFT
    ),
    LONG_LEFT(
        R.drawable.crossword_long_arrow_left,
        Gravity.RIGHT
    ),
    LONG_RIGHT(
        R.drawable.crossword_long_arrow_right,
        Gravity.LEFT
    ),
    ;
}
