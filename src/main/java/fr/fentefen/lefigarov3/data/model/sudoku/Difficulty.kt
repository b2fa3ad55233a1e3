/*
 * Describes one sudoku difficulty level and its grids, and turns grid states into home-page items.
 * A grid with state below 2 is still playable: state 0 shows PLAY, other playable states show
 * RESUME, and restricted grids show SUBSCRIBE to non-premium users. Both getters recompute on
 * every access, reading premium status and the display limit at that moment.
 */
package fr.fentefen.lefigarov3.data.model.sudoku

import com.google.gson.annotations.SerializedName

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.data.model.sudoku.HPItemHelper
import fr.fenbelix.crosswords.data.model.sudoku.SudokuGrid
import fr.fenbelix.crosswords.utils.Utils

class Difficulty(
    @SerializedName("i") val id: String,
    @SerializedName("n") val name: String,
    @SerializedName("g") val grids: List<SudokuGrid>
) {

    val firstItemToPlay: HPItemHelper get() {
        // This is the fallback when no grid is playable: grid number 0 with ENDED.
        var firstItemToPlay = HPItemHelper(id, 0, HPButtonState.ENDED)
        for (grid in grids) {
            if (grid.state < 2) {
                firstItemToPlay = HPItemHelper(
                    id,
                    grid.number,
                    if (grid.isRestricted && !Utils.isPremium())
                        HPButtonState.SUBSCRIBE
                    else
                        if (grid.state == 0)
                            HPButtonState.PLAY
                        else
                            HPButtonState.RESUME
                )
                break
            }
        }
        return firstItemToPlay
    }

    val itemsToDisplay: List<HPItemHelper> get() {
        val result = mutableListOf<HPItemHelper>()
        for (grid in grids) {
            if (grid.state < 2) {
                result.add(
                    HPItemHelper(
                        id,
                        grid.number,
                        if (grid.isRestricted && !Utils.isPremium())
                            HPButtonState.SUBSCRIBE
                        else
                            if (grid.state == 0)
                                HPButtonState.PLAY
                            else
                                HPButtonState.RESUME
                    )
                )
                // The limit is checked after each add, so a limit of 0 or less still returns one
                // item. With states [2, 0, 1, 0] and a limit of 2, the second and third grids are
                // returned.
                if (result.size >= Commons.configuration.sudokuDisplayLimit) {
                    break
                }
            }
        }
        return result
    }

}
