/*
 * Holds a saved Sudoku game for Gson: the elapsed time, returns, mistakes and a two-dimensional
 * list of cells, each under a one-letter JSON key.
 */
package fr.fenbelix.crosswords.data.model.sudoku.helper

import com.google.gson.annotations.SerializedName

import fr.fentefen.lefigarov3.data.model.sudoku.SudokuItem

import java.util.ArrayList

class SudokuSavedData// helpers for gson serialization
    (@SerializedName("t")
     val time: Long,
     @SerializedName("r")
     val returns: Int,
     @SerializedName("m")
     val mistakes: Int,
     @SerializedName("d")
     val data: ArrayList<ArrayList<SudokuItem>>)
