/*
 * Fixed list of downloadable crossword kinds, each carrying its numeric type, server path,
 * preference keys, storage directory prefix, family id, stats name and home-page string and view
 * ids. data and dir are mutable and shared by every user of the enum constant. The home-page
 * helpers walk data.crosswords by publicationDate: the daily pick first, then a chain of older
 * playable ones.
 */
package fr.fenbelix.crosswords.data.model.crossword

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.utils.Utils

enum class DownloadableCrossword(
    val type: Int,
    val path: String,
    val prefsWasPlayed: String,
    val prefsLastDownloadTime: String,
    val prefsDownloadDataSave: String,
    var data: Family?,
    var dir: String,
    val familyId: Int,
    val statName: String,
    val headerTitle: Int,
    val hpFullViewId: Int,
    val hpDateViewId: Int,
    val hpClickableViewId: Int,
    val hpGfxViewId: Int,
    val hpButtonViewId: Int,
    val hpLayoutViewId: Int
) {
    NORMAL(1, "lebridge", "fr.fenbelix.crosswords.prefs_save.daily_fenbelix_was_played", "fr.fenbelix.crosswords.prefs_save.last_history_download", "fr.fenbelix.crosswords.prefs_save.downloaded_data", Commons.downloadedData,"", 4, "crossword", R.string.new_hp_mots_croises, R.id.new_hp_mots_croises_main, R.id.new_hp_mots_croises_main_info, R.id.new_hp_mots_croises_main_clickable, R.id.new_hp_mots_croises_main_gfx, R.id.new_hp_mots_croises_main_button, R.id.new_hp_mots_croises_layout),
    FLECHES(2, "motsfleches", "fr.fenbelix.crosswords.prefs_save.fleches_daily_fenbelix_was_played", "fr.fenbelix.crosswords.prefs_save.fleches_last_history_download", "fr.fenbelix.crosswords.prefs_save.fleches_downloaded_data", Commons.downloadedFlchesData, "fleches", 5, "crossarrows", R.string.new_hp_mots_fleches, R.id.new_hp_mots_fleches_main, R.id.new_hp_mots_fleches_main_info, R.id.new_hp_mots_fleches_main_clickable, R.id.new_hp_mots_fleches_main_gfx, R.id.new_hp_mots_fleches_main_button, R.id.new_hp_mots_fleches_layout);

    /**
     * True as soon as one crossword is neither locked behind premium nor at or past STATUS_ENDED.
     * False when data is null or holds no such entry.
     */
    val isAnyCrosswordAvailable: Boolean get() {
        data?.let {
            for (cw in it.crosswords) {
                if (cw.isRestricted && !Utils.isPremium()) continue
                if (cw.status >= Commons.STATUS_ENDED) continue
                return true
            }
        }
        return false
    }

    /**
     * Starts from the daily crossword, which is not itself included. Each pass appends the newest
     * not-started or ongoing crossword published strictly before the last pick. An empty list is
     * returned when there is no daily crossword.
     */
    fun getCrosswordsForHp(size: Int): List<CrosswordSimple> {
        var cr = getCrosswordForDailyHp()
        return mutableListOf<CrosswordSimple>().apply {
            var i = 0
            // Runs exactly size passes; size 3 gives i = 1, 2, 3. Once a pass finds nothing, later
            // passes search from the same cr and also add nothing.
            while (++i <= size) {
                var tmp: CrosswordSimple? = null
                // data!! cannot be reached with null data here, because cr is non-null only when
                // data held a crossword.
                cr?.let { c -> data!!.crosswords.forEach { tmpCr -> if(((tmpCr.status == Commons.STATUS_NOT_STARTED) || (tmpCr.status == Commons.STATUS_ONGOING)) && (tmpCr.publicationDate != null) && (tmpCr.publicationDate!! < c.publicationDate!!) && ((tmp == null)||((tmp?.publicationDate != null) && (tmp?.publicationDate!! < tmpCr.publicationDate!!))))  {
                    tmp = tmpCr
                } } }
                tmp?.let {
                    add(it)
                    cr = it
                }
            }
        }
    }

    /**
     * Picks the crossword with the latest publicationDate strictly before now, whatever its
     * status. Returns null when data is null or nothing is published yet.
     */
    fun getCrosswordForDailyHp(): CrosswordSimple? {
        val now = System.currentTimeMillis()
        var crosswordDaily: CrosswordSimple? = null
        data?.crosswords?.forEach {
            if((it.publicationDate != null) && (it.publicationDate!! < now) && ((crosswordDaily == null) || ((crosswordDaily?.publicationDate != null) && (crosswordDaily?.publicationDate!! < it.publicationDate!!)))) {
                crosswordDaily = it
            }
        }
        return crosswordDaily
    }


    companion object {
        /**
         * A null type always yields null; otherwise returns the constant whose type matches, for
         * example 2 gives FLECHES.
         */
        operator fun get(type: Int?): DownloadableCrossword? {
            return values().firstOrNull { type != null && it.type == type }
        }

        /**
         * Family 4 maps to 1 and family 5 maps to 2; any other family id gives -1.
         */
        fun getTypeBasingOnFamilyId(familyId: Int): Int {
            return values().firstOrNull { it.familyId == familyId }?.type ?: -1
        }
    }
}
