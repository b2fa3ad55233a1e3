/*
 * Summary entry for one crossword in a family list, with identity, restriction, expiry, progress
 * and publication data. Derived properties compute a family-scoped id, look up the family name in
 * Commons.sData, place the local JSON file and shift the publication date. status, time, familyId
 * and isDownloaded have no JSON key mapping and default to zero or false.
 */
package fr.fenbelix.crosswords.data.model.crossword

import android.content.Context
import com.google.gson.annotations.SerializedName
import fr.fenbelix.crosswords.Commons
import java.io.File
import java.util.concurrent.TimeUnit

class CrosswordSimple(
    @field:SerializedName("i") val id: Int,
    @field:SerializedName("n") val number: Int,
    @field:SerializedName("r") var isRestricted: Boolean,
    @field:SerializedName("e") var expirationDate: Long,
    var status: Int = 0,
    var time: Long = 0,
    var familyId: Int  = 0,
    @field:SerializedName("d") var monthDate: String? = null,
    @field:SerializedName("p") var publicationDate: Long? = null,
    var isDownloaded: Boolean = false
) {
    /**
     * Scaled by different primes so that crosswords in different families get different ids;
     * number 3 in family 4 gives 3*19 + 4*23 = 149. id is used only when number is not positive.
     */
    val internalId: Int
        get() = if (number > 0) {
            number * 19 + familyId * 23
        } else {
            id * 19 + familyId * 23
        }


    /**
     * Linear search of Commons.sData; returns the empty string when no family has this familyId.
     */
    val familyName: String
        get() {
            for (f in Commons.sData) {
                if (f.id == familyId) {
                    return f.name
                }
            }
            return ""
        }

    /**
     * The private directory name is type.dir directly followed by monthDate, and the file inside
     * it is "<id>.json".
     */
    fun getFile(context: Context, type: DownloadableCrossword): File {
        val dir = context.getDir(type.dir + monthDate, Context.MODE_PRIVATE)
        return File(dir, "$id.json")
    }

    /**
     * Publication date moved forward by twelve hours; 0 when no publication date is set.
     */
    val updatedPublicationDate: Long get() {
        publicationDate?.let { return it + TimeUnit.HOURS.toMillis(12) }
        return 0L
    }

    /**
     * True once expiration falls within the warning window of FENBELIX_EXPIRATION_WARNING_DAYS from
     * now, including already expired.
     */
    val isExpiring: Boolean
        get() = expirationDate < System.currentTimeMillis() + TimeUnit.DAYS.toMillis(Commons.FENBELIX_EXPIRATION_WARNING_DAYS)
}
