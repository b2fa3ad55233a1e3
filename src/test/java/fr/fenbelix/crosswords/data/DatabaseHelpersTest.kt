package fr.fenbelix.crosswords.data

import android.app.Application
import fr.fenbelix.crosswords.Commons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun sevenLettersGivesAWordAndTheWordsItsLettersMake() {
        // No helper has opened this database yet in the test's sandbox; getData opens it on first
        // use.
        assertFalse(SevenDatabaseHelper.isInitialized(context))
        // The last game index is past the shipped rows: it wraps around to one of them.
        val words = SevenDatabaseHelper.getData(context, Commons.TOTAL_SEVEN_LETTERS_WORDS)!!
        assertTrue(SevenDatabaseHelper.isInitialized(context))
        assertEquals(7, words.word.length)
        assertTrue(words.possible.contains(words.word))
        // Each word uses the seven letters no more often than they occur: remove takes one copy
        // per letter and returns false once it runs out, e.g. ROC from CRAYONS.
        for (word in words.possible) {
            val letters = words.word.toMutableList()
            assertTrue(word, word.all { letters.remove(it) })
        }
    }

    @Test fun wordFreshFindsAWordWithAJoker() {
        assertEquals("CHAT", FreshDatabaseHelper.isWordExisting(context, "CH_T"))
        assertNull(FreshDatabaseHelper.isWordExisting(context, "HCT"))
    }

    @Test fun decodeurGivesEachPositionOfACategoryItsQuotation() {
        for (category in DecodeurDatabaseHelper.getCategories(context)) {
            for (position in 1..category.totalItems) {
                val quotation = DecodeurDatabaseHelper.getQuote(context, DecodeurDatabaseHelper.getQuoteId(context, category.id, position))!!
                // 26 distinct characters, one for each letter of the alphabet.
                assertEquals(26, quotation.permutation.toSet().size)
                assertTrue(quotation.letters.all { it in quotation.processedQuotation })
            }
            // One past the category's last position gives -1 instead of wrapping to another
            // quotation.
            assertEquals(-1, DecodeurDatabaseHelper.getQuoteId(context, category.id, category.totalItems + 1))
        }
    }

    @Test fun countItRightGivesADrawWithItsSolution() {
        val question = CountDatabaseHelper.getData(context, Commons.TOTAL_COUNT_IT_RIGHT_QUESTIONS)!!
        assertEquals(6, question.numbers.size)
        // The last operation line ends with the closest solution the draw reaches.
        assertTrue(question.allOperations.last().endsWith("= ${question.closestSolution}"))
    }
}
