package fr.fenbelix.crosswords.ui.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/**
 * Lays its children out in rows, left to right, starting a new row when the next one doesn't fit.
 */
class RowLayout(context: Context, attrs: AttributeSet?) : FlexboxLayout(context, attrs) {
    init {
        flexWrap = FlexWrap.WRAP
    }

    fun setSpacing(horizontal: Int, vertical: Int) {
        // The divider's width spaces items within a row and its height spaces the rows;
        // SHOW_DIVIDER_MIDDLE leaves the outer edges without a gap.
        setDividerDrawable(GradientDrawable().apply { setSize(horizontal, vertical) })
        setShowDivider(SHOW_DIVIDER_MIDDLE)
    }
}
