package fr.fenbelix.crosswords.data

import android.content.Context

import fr.fenbelix.crosswords.Commons
import fr.fentefen.lefigarov3.data.model.count.CountQuestion

/**
 * The count-it-right draws: each row holds a CountQuestion as JSON.
 */
object CountDatabaseHelper : AssetDatabaseHelper(DB_COUNT_FOLDER, DB_COUNT_NAME, DB_COUNT_VERSION) {

    /**
     * The index wraps as in readRow; the question column holds JSON read with Gson, and a table
     * without that column throws.
     */
    fun getData(context: Context?, index: Int): CountQuestion? =
        readRow(context, TABLE_NAME, index) { Commons.sGson.fromJson(it.getString(it.getColumnIndexOrThrow(COLUMN_QUESTION)), CountQuestion::class.java) }
}

private const val DB_COUNT_FOLDER = "count/"
private const val DB_COUNT_NAME = "fr_count.db"
private const val DB_COUNT_VERSION = 1
private const val TABLE_NAME = "questions"
private const val COLUMN_QUESTION = "question"
