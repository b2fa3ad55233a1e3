/*
 * Models a user whose premium check and premium label both come from premiumLevel. The role, stat
 * category and journalist accessors return fixed values.
 */
package fr.fenbelix.crosswords.data.model

class User(
        val id: String,
        val legacyId: Int,
        val email: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val premiumLevel: Int
) {
    /**
     * Any positive level counts as premium. Zero or a negative level does not.
     */
    fun isPremium(): Boolean {
        return premiumLevel > 0
    }

    /**
     * Levels 1, 2 and 3 map to Access, Premium and Premium+. Any other value falls through to
     * "None".
     */
    fun getTextPremiumLevel(): String {
        val rank: String
        when (premiumLevel) {
            1 -> rank = "Access"
            2 -> rank = "Premium"
            3 -> rank = "Premium+"
            else -> rank = "None"
        }

        return rank
    }

    fun getStatCategory(): String {
        return ""
    }

    fun getRoles(): String {
        return ""
    }

    val isJournalist: Boolean
        get() = false

    fun getReportMistakeRole(): String {
        return ""
    }

    fun getGtmStatCategory(): String {
        return ""
    }
}
