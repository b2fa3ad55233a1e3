/*
 * Tints a drawable with one color, picking the tinting call by the device API level, and returns
 * the drawable it tinted.
 */
package com.fenmelio.appconsent.ui.util

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable.applyTint(color: Int): Drawable {
    // mutate gives this drawable its own state, so tinting it does not recolor other drawables
    // loaded from the same resource.
    val drawable = this.mutate();

    // From API 21 the compat setTint is used; older devices use the deprecated SRC_IN color
    // filter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        DrawableCompat.setTint(drawable, color)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color,
            BlendModeCompat.SRC_IN)
    } else {
        @Suppress("DEPRECATION")
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    return drawable;
}
