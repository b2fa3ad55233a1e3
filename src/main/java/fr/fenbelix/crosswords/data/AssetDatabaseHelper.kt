package fr.fenbelix.crosswords.data

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import fr.fenbelix.crosswords.Commons

/**
 * A read-only database shipped in assets as folder + name. getInstance copies it into the app's
 * databases the first time, and again once version grows; isInitialized tells whether that copy
 * is there.
 */
abstract class AssetDatabaseHelper(private val folder: String, private val name: String, private val version: Int) {
    private var database: SQLiteDatabase? = null

    /**
     * False without a context. Any stored version but this one makes getInstance copy again,
     * including the default 0 of a name never copied.
     */
    fun isInitialized(context: Context?): Boolean =
        context != null && context.getDatabasePath(name).exists() &&
                context.getSharedPreferences(Commons.PREFS_DATABASE, Context.MODE_PRIVATE).getInt(name, 0) == version

    @Synchronized
    fun getInstance(context: Context): SQLiteDatabase {
        // A kept handle is reused only while the copy is current; otherwise a new one is opened.
        database?.takeIf { it.isOpen && isInitialized(context) }?.let { return it }
        val file = context.getDatabasePath(name)
        if (!isInitialized(context)) {
            file.parentFile?.mkdirs()
            context.assets.open(folder + name).use { input -> file.outputStream().use { input.copyTo(it) } }
            // Written only after the copy has finished, with commit so it is stored at once; a
            // copy that throws leaves the old version and is retried.
            context.getSharedPreferences(Commons.PREFS_DATABASE, Context.MODE_PRIVATE).edit().putInt(name, version).commit()
        }
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).also { database = it }
    }

    /** Reads the first row that the query gives, null when there is none or no context. */
    protected fun <T> query(context: Context?, sql: String, vararg args: Any, read: (Cursor) -> T): T? {
        val database = getInstance(context ?: return null)
        // rawQuery binds only strings, hence toString on each argument.
        return database.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { if (it.moveToFirst()) read(it) else null }
    }

    /** Reads the row at a 1-based game index, the indexes past the last row wrapping around. */
    protected fun <T> readRow(context: Context?, table: String, index: Int, read: (Cursor) -> T): T? {
        // An empty table gives count 0, and floorMod then throws ArithmeticException.
        val count = DatabaseUtils.queryNumEntries(getInstance(context ?: return null), table).toInt()
        // With 10 rows: index 1 reads offset 0, index 10 offset 9, index 11 offset 0, index 0
        // offset 9.
        return query(context, "SELECT * FROM $table ORDER BY rowid LIMIT 1 OFFSET ?", Math.floorMod(index - 1, count), read = read)
    }
}
