/*
 * Gson model of one clue: the answer word, the hint text, the grid position and number, and
 * optional hint info. x and y map under their own names.
 */
package fr.fenbelix.crosswords.data.model.crossword

import com.google.gson.annotations.SerializedName

class Question(
    @field:SerializedName("w")
    var word: String,
    @field:SerializedName("h")
    val hint: String,
    val x: Int,
    val y: Int,
    @field:SerializedName("n")
    val number: Int,
    @field:SerializedName("l")
    val hintInfo: HintInfo?
) {
    /**
     * Joins words split as "-" plus a newline, then turns the remaining newlines into spaces;
     * "croi-\nsé\nmot" becomes "croisé mot".
     */
    val formattedHint: String get() {
        return if (hint.contains("\n"))
            hint.replace("-\n", "").replace('\n', ' ')
        else
            hint
    }
}
