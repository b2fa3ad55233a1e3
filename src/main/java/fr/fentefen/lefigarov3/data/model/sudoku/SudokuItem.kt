/*
 * Holds one sudoku cell: its digit as text, whether it was given at the start, a mode value, and
 * an initially empty list of edit values.
 */
package fr.fentefen.lefigarov3.data.model.sudoku

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SudokuItem {

    @SerializedName("i")
    val isInitial: Boolean

    @field:SerializedName("n")
    var number: String

    @Expose
    var mode = 0
    val edit: ArrayList<Int>

    constructor(number: String, isInitial: Boolean) {
        this.number = number
        this.isInitial = isInitial
        edit = ArrayList()
    }

}
