/*
 * Wraps a grid of LetterInfo rows as saved state; the grid may be null.
 */
package fr.fenbelix.crosswords.data.model.crossword.helper

import fr.fenbelix.crosswords.data.model.crossword.LetterInfo

class SaveInfo(lettersTable: Array<Array<LetterInfo>>?) {
    val lettersTable: Array<Array<LetterInfo>>?

    init {
        this.lettersTable = lettersTable
    }
}
