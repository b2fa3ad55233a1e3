/*
 * Builds rectangle backgrounds for views from dp values, using the view's context to convert them
 * to pixels. getBackgroundSolid makes a plain filled shape. getBackgroundSolidStrokeRectangle
 * passes its values to getBackground, which adds a 1dp stroke and wraps the shape in an
 * InsetDrawable, so the padding values become space between the view edge and the border.
 */
package com.fenmelio.appconsent.ui.util

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.View

internal fun View.getBackgroundSolid(
    solidColor: Int,
    cornerRadius: Int
): Drawable {
    val gradientDrawable = GradientDrawable()
    // A radius of zero or less keeps square corners.
    if (cornerRadius > 0) {
        gradientDrawable.cornerRadius = cornerRadius.toFloat().dpToPx(context).toFloat()
    }
    gradientDrawable.setColor(solidColor)
    return gradientDrawable
}

/**
 * Uses a fixed 2dp corner radius and the same inset on all four sides.
 */
internal fun View.getBackgroundSolidStrokeRectangle(
    solidColor: Int,
    strokeColor: Int,
    padding: Int
): Drawable =
    getBackground(
        solidColor,
        strokeColor,
        2,
        padding,
        padding,
        padding,
        padding
    )

internal fun View.getBackground(
    solidColor: Int,
    strokeColor: Int,
    cornerRadius: Int,
    paddingLeft: Int = 0,
    paddingTop: Int = 0,
    paddingRight: Int = 0,
    paddingBottom: Int = 0
): Drawable {
    val border = GradientDrawable()
    border.setShape(GradientDrawable.RECTANGLE)
    border.cornerRadius = cornerRadius.toFloat().dpToPx(context).toFloat()
    border.setColor(solidColor)
    border.setStroke(1f.dpToPx(context), strokeColor)
    // Each inset is converted from dp, e.g. padding 4 at density 3.0 leaves 12px between the
    // bounds and the border.
    return InsetDrawable(
        border,
        paddingLeft.toFloat().dpToPx(context),
        paddingTop.toFloat().dpToPx(context),
        paddingRight.toFloat().dpToPx(context),
        paddingBottom.toFloat().dpToPx(context)
    )
}
