/*
 * Builds a decoder quotation from a database cursor row, resolving its permutation id into the
 * permutation string through DecodeurDatabaseHelper, and keeps the quotations table's column
 * names.
 */
package fr.fenbelix.crosswords.data.model.decodeur

import android.content.Context
import android.database.Cursor

import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper

class Quotation(id: Int, quotation: String, author: String, processedQuotation: String, letters: String, permutation: String) {
    val id: Int
    val quotation: String
    val author: String
    val processedQuotation: String
    val letters: String
    val permutation: String

    init {
        this.id = id
        this.quotation = quotation
        this.author = author
        this.processedQuotation = processedQuotation
        this.letters = letters
        this.permutation = permutation
    }

    companion object {
        /**
         * Returns null when the cursor is null or when any text column or the looked-up
         * permutation is null, so callers must handle a missing quotation; a non-null cursor must
         * already sit on a row.
         */
        fun newInstance(cursor: Cursor?, context: Context?): Quotation? {
            if (null != cursor) {
                val id: Int = cursor.getInt(cursor.getColumnIndex(COLUMN_ID))
                val quotation: String? = cursor.getString(cursor.getColumnIndex(COLUMN_QUOTATION))
                val author: String? = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR))
                val processedQuotation: String? = cursor.getString(cursor.getColumnIndex(COLUMN_PROCESSED_QUOTATION))
                val letters: String? = cursor.getString(cursor.getColumnIndex(COLUMN_LETTERS))
                val permutationId: Int = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMUTATION_ID))
                // The row holds only a permutation id; this second lookup resolves it, and a null
                // result drops the whole quotation at the check below.
                val permutation: String? = DecodeurDatabaseHelper.getPermutation(context, permutationId)
                if (null != quotation && null != author && null != processedQuotation && null != letters && null != permutation) {
                    return Quotation(id, quotation, author, processedQuotation, letters, permutation)
                }
            }
            return null
        }

        const val TABLE_NAME = "quotations"
        const val COLUMN_ID = "id"
        /**
         * Private: only the table name and id column are visible outside this class.
         */
        private const val COLUMN_QUOTATION = "quotation"
        private const val COLUMN_AUTHOR = "author"
        private const val COLUMN_PROCESSED_QUOTATION = "processed_quotation"
        private const val COLUMN_LETTERS = "letters"
        private const val COLUMN_PERMUTATION_ID = "permutation_id"
    }
}
