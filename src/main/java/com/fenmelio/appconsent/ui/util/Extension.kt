package com.fenmelio.appconsent.ui.util

import android.content.Context
import android.util.TypedValue

import com.fenmelio.appconsent.core.model.TranslatableText
import com.fenmelio.appconsent.ui.R

import java.util.regex.Pattern

internal fun <T : Any?> T.notNull(f: (nonNullableWrapper: T) -> Unit) {
    if (this != null) f(this)
}

internal fun String?.notNullOrEmpty(f: (nonNullableWrapper: String) -> Unit) {
    if (!this.isNullOrEmpty()) f(this)
}

/**
 * matches() checks the whole string, so "#abc" passes but "#aabbcc" or "abc" do not. The callback
 * gets the string unchanged.
 */
internal fun String.isColorWith3Digits(f: (hexColor: String) -> Unit) {
    val pattern: Pattern = Pattern.compile("#[0-9a-fA-F]{3}")
    if (pattern.matcher(this).matches()) {
        f(this)
    }
}

internal fun List<TranslatableText>?.notNullOrEmpty(f: (nonNullableWrapper: List<TranslatableText>) -> Unit) {
    if (!this.isNullOrEmpty()) f(this)
}

/**
 * Scales by display density and truncates, e.g. 1.5dp at density 2.0 gives 3px.
 */
internal fun Float.dpToPx(context: Context): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        context.resources.displayMetrics
    ).toInt()

/**
 * The resource string's placeholder is filled with a fixed version string.
 */
internal fun Context.getCopyrights(): String =
    String.format(resources.getString(R.string.appconsent_copyright_version_p), "1.0.7")
