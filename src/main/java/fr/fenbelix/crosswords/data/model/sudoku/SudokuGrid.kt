/*
 * Holds one Sudoku grid for Gson under short JSON keys, and lastPlayTime starts at 0 outside the
 * constructor.
 */
package fr.fenbelix.crosswords.data.model.sudoku

import com.google.gson.annotations.SerializedName

class SudokuGrid(@SerializedName("n")  val number: Int,  @SerializedName("r")  val isRestricted: Boolean, @SerializedName("s") var state: Int) {
    var lastPlayTime: Long = 0
}
