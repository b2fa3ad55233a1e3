/*
 * Turns an account response and its optional offer list into the app's User model, deriving the
 * premium level from the highest-ranked offer slug.
 */
package ffr.fenbelix.crosswords.data.model.agora.helper

import fr.fenbelix.crosswords.data.model.User
import fr.fenbelix.crosswords.data.model.agora.helper.OfferResponse
import fr.fenbelix.crosswords.data.model.agora.helper.UserResponse

class UserMeResponse (val user : UserResponse,val offers: List<OfferResponse>?){

    /**
     * A missing legacy_id becomes 0, and a new User is built on every read.
     */
    val userModel: User
        get() = User(
            user.id,
            user.legacy_id ?: 0,
            user.email,
            user.first_name,
            user.last_name,
            user.username,
            premiumLevel
        )

    /**
     * Keeps the highest PREMIUM_LEVEL value among the offer slugs, so offers "access" and
     * "premium" give 2, while unknown slugs or a null list give 0.
     */
    private val premiumLevel: Int
        get() {
            var level = 0
            offers?.let {
                for (offer in it) {
                    if (PREMIUM_LEVEL[offer.slug] != null && PREMIUM_LEVEL[offer.slug]!! > level) {
                        level = PREMIUM_LEVEL[offer.slug]!!
                    }
                }
            }
            // Premium users without a known offer fall back to the "premium" level
            if (level == 0 && user.is_premium) {
                return 2
            }
            return level
        }

    companion object {
        /**
         * Maps offer slugs to ranks, where a higher number means a higher tier.
         */
        val PREMIUM_LEVEL = hashMapOf(
            "premium_plus" to 3,
            "premium" to 2,
            "access" to 1
        )
    }
}
