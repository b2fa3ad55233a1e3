package fr.fenbelix.crosswords.data

import android.content.Context

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.data.model.seven.Words
import fr.fenbelix.crosswords.utils.Utils

/**
 * The seven-letters words: each row holds a word of seven letters and the words its letters make.
 */
object SevenDatabaseHelper : AssetDatabaseHelper(Commons.DB_SEVEN_FOLDER, Commons.DB_SEVEN_NAME, Commons.DB_SEVEN_VERSION) {

    /**
     * JvmStatic lets Java call it on the class; the index wraps past the last row as in readRow.
     */
    @JvmStatic
    fun getData(context: Context?, index: Int): Words? =
        readRow(context, Words.TABLE_NAME, index) { Words.newInstance(Utils.getHashtable(it)) }
}
