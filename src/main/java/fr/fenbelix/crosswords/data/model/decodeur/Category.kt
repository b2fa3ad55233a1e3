/*
 * Describes a decoder category read from a database cursor, and holds the table and column names
 * for the categories, mapping and permutations tables.
 */
package fr.fenbelix.crosswords.data.model.decodeur

import android.database.Cursor

class Category(id: Int, name: String, totalItems: Int) {
    val id: Int
    val name: String
    val totalItems: Int
    /**
     * Not read from the cursor, so it stays zero until code sets it after construction.
     */
    var solvedItems = 0

    init {
        this.id = id
        this.name = name
        this.totalItems = totalItems
    }

    companion object {
        /**
         * Reads the cursor's current row by column name, so the cursor must sit on a row and the
         * query must select id, name and total_items; getColumnIndex gives -1 for a column that is
         * absent.
         */
        fun newInstance(cursor: Cursor): Category {
            val id: Int = cursor.getInt(cursor.getColumnIndex(COLUMN_ID))
            val name: String = cursor.getString(cursor.getColumnIndex(COLUMN_NAME))
            val totalItems: Int = cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_ITEMS))
            return Category(id, name, totalItems)
        }

        /*
     * categories table
     */
        const val TABLE_NAME = "categories"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_TOTAL_ITEMS = "total_items"

        /*
     * mapping table
     */
        const val MAPPING_TABLE_NAME = "mapping"
        const val MAPPING_COLUMN_CATEGORY_ID = "category_id"
        const val MAPPING_COLUMN_POSITION = "position"
        const val MAPPING_COLUMN_QUOTE_ID = "quotation_id"

        /*
     * permutations table
     */
        const val PERMUTATIONS_TABLE_NAME = "permutations"
        const val PERMUTATIONS_COLUMN_ID = "id"
        const val PERMUTATIONS_COLUMN_PERMUTATION = "permutation"

        /*
     * common table
     */
        const val COLUMN_POSITION = "position"
    }
}
