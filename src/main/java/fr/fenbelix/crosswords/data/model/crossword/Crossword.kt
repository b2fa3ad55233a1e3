/*
 * Gson model of one full crossword: its metadata plus the horizontal and vertical question lists,
 * read from short JSON keys.
 */
package fr.fenbelix.crosswords.data.model.crossword

import com.google.gson.annotations.SerializedName

class Crossword(
    @field:SerializedName("m")
    val meta: Meta,
    @field:SerializedName("h")
    val horizontal: List<Question>,
    @field:SerializedName("v")
    val vertical: List<Question>
)
