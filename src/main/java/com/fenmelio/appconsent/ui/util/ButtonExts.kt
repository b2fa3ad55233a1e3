/*
 * Styles consent buttons. initButton sets the text color, a filled, stroked rectangle background
 * from getBackgroundSolidStrokeRectangle, and side-only padding. setButtonValues makes the button
 * visible and gives it a label, a tinted trailing icon and a click handler.
 */
package com.fenmelio.appconsent.ui.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button

fun Button.initButton(
    buttonTextColor: Int,
    buttonEnabledColor: Int,
    buttonBackgroundColor: Int,
    buttonSidePadding: Int
) {
    setTextColor(buttonTextColor)
    // A padding of 0 means the border fills the full button bounds with no inset.
    background = getBackgroundSolidStrokeRectangle(
        buttonBackgroundColor,
        buttonEnabledColor,
        0
    )
    setPadding(
        buttonSidePadding,
        0,
        buttonSidePadding,
        0
    )
}

internal fun Button.setButtonValues(
    text: String,
    drawable: Drawable,
    buttonTextColor: Int,
    listener: View.OnClickListener
) {
    // The icon gets the same color as the text.
    val buttonDrawable = drawable.applyTint(buttonTextColor);

    visibility = View.VISIBLE
    this.text = text
    this.setCompoundDrawablesWithIntrinsicBounds(
        null,
        null,
        buttonDrawable,
        null
    )
    setOnClickListener(listener)
}
