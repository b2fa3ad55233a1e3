package fr.fenbelix.crosswords.data

import android.content.Context

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.decodeur.Category
import fr.fenbelix.crosswords.data.model.decodeur.Quotation

/**
 * The décodeur quotations, their categories, the position of each quotation in its category, and
 * the permutations that give each letter its symbol.
 */
object DecodeurDatabaseHelper : AssetDatabaseHelper(Commons.DB_DECODEUR_FOLDER, Commons.DB_DECODEUR_NAME, Commons.DB_DECODEUR_VERSION) {

    /**
     * Unlike the other reads this needs a context; categories come in id order, an empty list when
     * the table has none.
     */
    fun getCategories(context: Context): Collection<Category> =
        getInstance(context).rawQuery("SELECT * FROM ${Category.TABLE_NAME} ORDER BY ${Category.COLUMN_ID}", null).use {
            val categories = ArrayList<Category>()
            while (it.moveToNext()) categories.add(Category.newInstance(it))
            categories
        }

    /** The id of the quotation at this 1-based position of the category, -1 when there is none. */
    fun getQuoteId(context: Context?, categoryId: Int, position: Int): Int =
        query(context, "SELECT ${Category.MAPPING_COLUMN_QUOTE_ID} FROM ${Category.MAPPING_TABLE_NAME} WHERE ${Category.MAPPING_COLUMN_CATEGORY_ID} = ? AND ${Category.MAPPING_COLUMN_POSITION} = ?", categoryId, position) { it.getInt(0) } ?: -1

    /**
     * Null when no quotation has this id or there is no context.
     */
    fun getQuote(context: Context?, quoteId: Int): Quotation? =
        query(context, "SELECT * FROM ${Quotation.TABLE_NAME} WHERE ${Quotation.COLUMN_ID} = ?", quoteId) { Quotation.newInstance(it, context) }

    /**
     * The permutation with this id, null when there is none or no context.
     */
    fun getPermutation(context: Context?, permutationId: Int): String? =
        query(context, "SELECT ${Category.PERMUTATIONS_COLUMN_PERMUTATION} FROM ${Category.PERMUTATIONS_TABLE_NAME} WHERE ${Category.PERMUTATIONS_COLUMN_ID} = ?", permutationId) { it.getString(0) }
}
