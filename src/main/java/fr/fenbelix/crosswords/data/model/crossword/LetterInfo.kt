/*
 * State of one grid cell: the expected letter, the typed letter, check and edit flags, and the
 * help result codes.
 */
package fr.fenbelix.crosswords.data.model.crossword

class LetterInfo(
    val originalCharacter: Char
) {
    var currentCharacter: Char = '\u0000'
    var wasChecked: Boolean = false
    var isEditMode: Boolean = false
    var helpStatus: Int = HELP_STATUS_NONE

    companion object {
        const val HELP_STATUS_NONE = 0
        const val HELP_STATUS_CHECKED_OK = 1
        const val HELP_STATUS_CHECKED_NOK = 2
    }
}
