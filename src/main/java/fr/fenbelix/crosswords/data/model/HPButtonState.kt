package fr.fenbelix.crosswords.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import fr.fenbelix.crosswords.R

/**
 * Represent the different states of the Home Play button.
 *
 * @param backgroundId The id of the background picture
 * @param bigGfxId The id of the big game illustration
 * @param smallGfxId The id of the small game illustration
 * @param textId The id of the button text
 *
 */
enum class HPButtonState(@DrawableRes val backgroundId: Int, @DrawableRes val bigGfxId: Int, @DrawableRes val smallGfxId: Int, @StringRes val textId: Int) {

    /**
     * Never played state
     *
     */
    PLAY(R.drawable.new_hp_button_play, R.drawable.new_hp_big_play, R.drawable.new_hp_small_play, R.string.new_hp_play),

    /**
     * Partially played state
     *
     */
    RESUME(R.drawable.new_hp_button_resume, R.drawable.new_hp_big_resume, R.drawable.new_hp_small_resume, R.string.new_hp_resume),

    /**
     * Finished or frozen state
     *
     */
    ENDED(R.drawable.new_hp_button_ended, R.drawable.new_hp_big_ended, R.drawable.new_hp_big_ended, R.string.new_hp_ended),

    /**
     * Game is disabled, user must subscribe
     *
     */
    SUBSCRIBE(R.drawable.new_hp_button_subscribe, R.drawable.new_hp_big_subscribe, R.drawable.new_hp_small_subscribe, R.string.new_hp_subscribe);

    /** Whether the game can be started or resumed from this state */
    val isEnabled: Boolean get() {
        // Only PLAY and RESUME let the game start; ENDED and SUBSCRIBE leave the button disabled.
        return this == PLAY || this == RESUME
    }
}
