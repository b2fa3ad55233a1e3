/*
 * Gson model of a crossword family: its id, name, grid width and height, and the list of its
 * crossword summaries.
 */
package fr.fenbelix.crosswords.data.model.crossword

import com.google.gson.annotations.SerializedName

class Family(@field:SerializedName("i") val id: Int, @field:SerializedName("n") val name: String, @field:SerializedName("w") val width: Int, @field:SerializedName("h") val height: Int, @field:SerializedName("c") var crosswords: ArrayList<CrosswordSimple>)
