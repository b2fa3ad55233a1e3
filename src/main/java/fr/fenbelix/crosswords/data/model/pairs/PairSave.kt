/*
 * Holds a pairs game save: a gold item count and the item grid.
 */
package fr.fenbelix.crosswords.data.model.pairs

class PairSave(goldItems: Int, items: Array<Array<PairItem>>) {
    val goldItems: Int
    val items: Array<Array<PairItem>>

    init {
        this.goldItems = goldItems
        this.items = items
    }
}
