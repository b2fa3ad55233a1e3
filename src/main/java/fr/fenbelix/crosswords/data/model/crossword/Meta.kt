/*
 * Gson model of a crossword's metadata: id, family, author, timestamps, restriction, version and
 * grid size. expirationDate is the only mutable field and defaults to 0.
 */
package fr.fenbelix.crosswords.data.model.crossword

import com.google.gson.annotations.SerializedName

class Meta(
    @field:SerializedName("i") val id: Int,
    @field:SerializedName("f") val family: Int,
    @field:SerializedName("a") val author: String,
    @field:SerializedName("d") val date: Long,
    @field:SerializedName("m") val modified: Long,
    @field:SerializedName("e") var expirationDate: Long = 0L,
    @field:SerializedName("r") val isRestricted: Boolean,
    @field:SerializedName("v") val version: Int,
    @field:SerializedName("w") val width: Int,
    @field:SerializedName("h") val height: Int
)
