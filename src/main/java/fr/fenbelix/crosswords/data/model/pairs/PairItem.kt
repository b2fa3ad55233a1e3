/*
 * Defines the pairs game tiles as a chain from A up to GOLD, each with a label, drawable, points
 * and next tile.
 */
package fr.fenbelix.crosswords.data.model.pairs

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import fr.fenbelix.crosswords.R

enum class PairItem(
    val text: String,
    @DrawableRes val gfxId: Int,
    val points: Int,
    next: PairItem?,
    @ColorRes val pointsColorId: Int = R.color.new_hp_text
) {
    /**
     * Listed first because a constant can only name an already created constant as its next; with
     * no next, GOLD's nextItem is itself.
     */
    GOLD("", R.drawable.pairs_gold, 1024, null),
    SILVER("", R.drawable.pairs_silver, 1024, GOLD),
    BRONZE("", R.drawable.pairs_bronze, 512, SILVER),
    DARK_BLUE("", R.drawable.pairs_dark_blue, 256, BRONZE),
    LIGHT_BLUE("", R.drawable.pairs_light_blue, 128, DARK_BLUE),
    F("F", R.drawable.transparent_image, 64, LIGHT_BLUE),
    E("E", R.drawable.transparent_image, 32, F),
    D("D", R.drawable.transparent_image, 16, E),
    C("C", R.drawable.transparent_image, 8, D),
    B("B", R.drawable.transparent_image, 4, C),
    /**
     * A and EMPTY score 0 and show their points in the wrong-answer colour.
     */
    A("A", R.drawable.transparent_image, 0, B, R.color.games_wrong),
    EMPTY("", R.drawable.transparent_image, 0, null, R.color.games_wrong);

    /** A null next item stands for the item itself. */
    val nextItem: PairItem = next ?: this
}
