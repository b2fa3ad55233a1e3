package fr.fenbelix.crosswords.data.model.crossword

import com.google.gson.annotations.SerializedName

/**
 * The grid cell that holds a question's hint, and the HintDisplayType code of the share of the
 * cell that the hint takes.
 */
class HintInfo(val x: Int?, val y: Int?, @field:SerializedName("t") val type: Int?)
