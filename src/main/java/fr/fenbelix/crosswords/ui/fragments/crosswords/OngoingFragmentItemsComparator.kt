/*
 * Casts both arguments to CrosswordSimple, so sorting any other element type throws
 * ClassCastException.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple

// Orders crosswords by descending time
internal class OngoingFragmentItemsComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        o1 as CrosswordSimple
        o2 as CrosswordSimple
        return compareValues(o2.time, o1.time)
    }
}
