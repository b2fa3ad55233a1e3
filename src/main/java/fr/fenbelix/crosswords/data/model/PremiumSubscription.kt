/*
 * Lists the three premium tiers. Each tier ties two store subscription ids to its card, its
 * feature text array, its price string and its tablet item views. Callers recognise an incoming
 * store id by matching it against either id with isThisSubscription. The subscriptionId getter
 * always hands out the second id.
 */
package fr.fenbelix.crosswords.data.model

import androidx.annotation.ArrayRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import fr.fenbelix.crosswords.R

/**
 * itemsEnabled grows with the tier: 1 for SOLO, 6 for PLUS and 7 for EXTRA.
 */
enum class PremiumSubscription(val id: Int, val subscriptionId1: String, val subscriptionId2: String, @IdRes val cardId: Int, @ArrayRes var arrayTextId: Int, val itemsEnabled: Int, @StringRes val priceId: Int, @IdRes val tabletItemsId: Int) {
    SOLO(0, "fr.fenbelix.crosswords.monthly_solo", "fr.fenbelix.crosswords.monthly_engagement_solo", R.id.new_premium_solo_card, R.array.new_premium_solo, 1, R.string.new_premium_solo_price, R.id.new_premium_solo_items),
    PLUS(1, "fr.fenbelix.crosswords.monthly_premium", "fr.fenbelix.crosswords.monthly.engagement_premium", R.id.new_premium_plus_card, R.array.new_premium_plus, 6, R.string.new_premium_plus_price, R.id.new_premium_plus_items),
    EXTRA(2, "fr.fenbelix.crosswords.monthly_premium.plus", "fr.fenbelix.crosswords.monthly_engagement_premium.plus", R.id.new_premium_extra_card, R.array.new_premium_extra, 7, R.string.new_premium_extra_price, R.id.new_premium_extra_items);

    val subscriptionId: String get() {
        return subscriptionId2
    }

    /**
     * A null argument matches no tier, since every tier's two ids are non-null strings.
     */
    fun isThisSubscription(subscriptionId: String?): Boolean {
        return subscriptionId1 == subscriptionId || subscriptionId2 == subscriptionId
    }
}
