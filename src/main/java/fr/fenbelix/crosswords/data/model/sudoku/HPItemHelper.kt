/*
 * Picks a grid graphic resource from the enabled or disabled list for this difficulty, chosen by a
 * hash of difficulty and number.
 */
package fr.fenbelix.crosswords.data.model.sudoku

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.HPButtonState

class HPItemHelper(val difficultyId: String, val number: Int, val state: HPButtonState
) {

    val gridGfx: Int
        get() {
            // difficultyId must parse as an integer of at least 1, because "1" selects list index
            // 0.
            val grids = if (state.isEnabled) Commons.SUDOKU_ENABLED_GRIDS_IDS[difficultyId.toInt() - 1] else Commons.SUDOKU_DISABLED_GRIDS_IDS[difficultyId.toInt() - 1]
            return grids[hash % grids.size]
        }


    private val hash: Int
        get() = "${difficultyId}_$number".hashCode()

}
