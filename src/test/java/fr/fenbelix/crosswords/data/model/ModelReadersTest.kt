package fr.fenbelix.crosswords.data.model

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import fr.fenbelix.crosswords.data.model.crossword.HintDisplayType
import fr.fenbelix.crosswords.data.model.crossword.helper.HintHelper
import fr.fenbelix.crosswords.data.model.decodeur.Category
import fr.fenbelix.crosswords.data.model.seven.SevenLettersComparator
import fr.fenbelix.crosswords.data.model.seven.Words
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelReadersTest {
    @Test fun categoryReadsItsRow() {
        // A null path gives an in-memory database.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE categories (id INTEGER, name TEXT, total_items INTEGER)")
        db.execSQL("INSERT INTO categories VALUES (3, 'Cinéma', 12)")
        db.rawQuery("SELECT * FROM categories", null).use {
            it.moveToFirst()
            val c = Category.newInstance(it)
            // The row has no column for solved items, so solvedItems starts at 0.
            assertEquals(listOf(3, "Cinéma", 12, 0), listOf(c.id, c.name, c.totalItems, c.solvedItems))
        }
    }

    @Test fun theVerticalClueOfACellSortsFirstWhicheverIsCompared() {
        // Both clues share every argument but the flag and the last number; the one with true
        // sorts first, whichever side compareTo is called on.
        val across = HintHelper("Pronom", 0, 0, HintDisplayType.SIMPLE, 1, 0, false, 2)
        val down = HintHelper("Discussion", 0, 0, HintDisplayType.SIMPLE, 1, 0, true, 1)
        assertEquals(listOf(-1, 1), listOf(down.compareTo(across), across.compareTo(down)))
    }

    @Test fun wordsSplitTheirListAndSortShortFirst() {
        // The empty entry between the two commas is dropped.
        val w = Words.newInstance(Hashtable(mapOf("word" to "CRAYONS", "words" to "RAYONS,,CRAYON,ROC")))
        assertEquals(listOf("RAYONS", "CRAYON", "ROC"), w.possible)
        // Shorter first: ROC (3 letters) comes before the two 6-letter words, and at equal length
        // CRAYON comes before RAYONS.
        assertEquals(listOf("ROC", "CRAYON", "RAYONS"), w.possible.sortedWith(SevenLettersComparator()))
    }
}
