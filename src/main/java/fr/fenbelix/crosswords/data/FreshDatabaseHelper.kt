package fr.fenbelix.crosswords.data

import android.content.Context

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.fresh.LetterInfo

/**
 * The word-fresh dictionary.
 */
object FreshDatabaseHelper : AssetDatabaseHelper(Commons.DB_FRESH_FOLDER, Commons.DB_FRESH_NAME, Commons.DB_FRESH_VERSION) {

    /** The word that the letters spell, "_" standing for any letter; null when there is none. */
    @JvmStatic
    fun isWordExisting(context: Context?, letters: String): String? =
        query(context, "SELECT ${LetterInfo.COLUMN_WORD} FROM ${LetterInfo.TABLE_NAME} WHERE ${LetterInfo.COLUMN_WORD} LIKE ? LIMIT 1", letters) { it.getString(0) }
}
