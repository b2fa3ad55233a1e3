/*
 * Turns a whole row into a toggle between two radio buttons and reports the resulting state of
 * radio_button to a listener. Taps go to onClick, which toggles and notifies the listener; reject
 * sets the state from code without notifying it.
 */
package com.fenmelio.appconsent.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.fenmelio.appconsent.ui.R

internal class RejectButtonView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayoutCompat(context, attrs), View.OnClickListener {
    private var rejectButtonListener: RejectButtonListener? = null

    init {
        // With attachToRoot true, inflate returns this view itself, so the transparent background
        // and the click listener apply to the whole row.
        LayoutInflater.from(context)
            .inflate(R.layout.view_reject_button, this, true).apply {
                setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                setOnClickListener(this@RejectButtonView)
            }
    }

    /**
     * If radio_button is checked, radio_button_invisible is checked instead; otherwise
     * radio_button is checked. The listener then gets radio_button's state as read after that
     * change.
     */
    override fun onClick(view: View?) {
        if (findViewById<AppCompatRadioButton>(R.id.radio_button).isChecked) {
            findViewById<AppCompatRadioButton>(R.id.radio_button_invisible).isChecked = true
        } else
            findViewById<AppCompatRadioButton>(R.id.radio_button).isChecked = true

        rejectButtonListener?.onClick(findViewById<AppCompatRadioButton>(R.id.radio_button).isChecked)
    }

    fun setRejectButtonListener(listener: RejectButtonListener) {
        rejectButtonListener = listener
    }

    /**
     * true checks radio_button and false checks radio_button_invisible, the same two targets that
     * onClick uses.
     */
    fun reject(status: Boolean) {
        if (status)
            findViewById<AppCompatRadioButton>(R.id.radio_button).isChecked = true
        else
            findViewById<AppCompatRadioButton>(R.id.radio_button_invisible).isChecked = true
    }

    interface RejectButtonListener {
        fun onClick(isRejected: Boolean)
    }
}
