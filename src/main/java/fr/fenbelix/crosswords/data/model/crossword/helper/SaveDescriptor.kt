/*
 * Records which crossword of which family a save is for, with a status and times; both times
 * default to the current clock in milliseconds.
 */
package fr.fenbelix.crosswords.data.model.crossword.helper

class SaveDescriptor(
    familyId: Int,
    crosswordId: Int,
    status: Int = 0,
    startTime: Long = System.currentTimeMillis(),
    lastPlayTime: Long = System.currentTimeMillis()
) {
    val familyId: Int
    val crosswordId: Int
    var status: Int
    val startTime: Long
    var lastPlayTime: Long

    init {
        this.familyId = familyId
        this.crosswordId = crosswordId
        this.status = status
        this.startTime = startTime
        this.lastPlayTime = lastPlayTime
    }
}
