/*
 * Shows a consent banner with a save button, a vendor-list button and a counter label, and sends
 * button taps to one registered listener. The constructor inflates the layout and styles both
 * buttons from the injected theme. It then calls updateItemsVisibility, which dims disabled
 * buttons and attaches click handlers only to enabled ones. updateBannerUI re-enables both buttons
 * and runs that pass again, while updateConsentableCounter fills in the counter and shows it.
 */
package com.fenmelio.appconsent.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.fenmelio.appconsent.ui.AppConsentTheme
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.util.dpToPx
import com.fenmelio.appconsent.ui.util.initButton

internal class NoticeBannerView : LinearLayout {
    /**
     * Resolved on first access, which happens during construction, so the injector must be able to
     * supply a theme before this view is inflated.
     */
    internal val theme: AppConsentTheme by lazy { UIInjector.provideAppConsentTheme() }
    /**
     * Null until setOnClickButtonListener is called. The click lambdas read it at tap time, so a
     * listener set after construction still gets taps, and taps before that do nothing.
     */
    private var listener: OnClickButtonListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_consentable_banner, this)
        val buttonTextColor = theme.buttonTextColor
        val buttonBorderColor = theme.buttonBorderColor
        val buttonBackgroundColor = theme.buttonBackgroundColor
        val buttonSidePadding = 16f.dpToPx(context)
        val highlightButton = theme.highlightAcceptAllButton
        setBackgroundColor(theme.bannerBackgroundColor)
        val displayByVendorsButton = findViewById<AppCompatButton>(R.id.button_display_by_vendors)
        displayByVendorsButton.setTextColor(buttonTextColor)
        displayByVendorsButton.text = theme.buttonRefineByPartner
        // OR-ing keeps the paint flags the button already has and adds the underline.
        displayByVendorsButton.paintFlags = displayByVendorsButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val singleStepSaveButton = findViewById<AppCompatButton>(R.id.button_single_step_save)
        singleStepSaveButton.text = theme.buttonSave

        var fontColor = buttonTextColor
        var backgroundColor = buttonBackgroundColor
        // Example: with a transparent theme background, the background first becomes white, and
        // the swap then gives white text on a background of the theme's text color.
        if (highlightButton) {
            // Highlighted save button: swap text and background colors, avoiding a transparent text color
            if (backgroundColor == ContextCompat.getColor(context, android.R.color.transparent)) {
                backgroundColor =
                    ContextCompat.getColor(context, R.color.appconsent_white)
            }
            val temp = backgroundColor
            backgroundColor = fontColor
            fontColor = temp
        }
        singleStepSaveButton.initButton(
            fontColor,
            buttonBorderColor,
            backgroundColor,
            buttonSidePadding
        )

        updateItemsVisibility()
    }

    fun setOnClickButtonListener(listener: OnClickButtonListener) {
        this.listener = listener
    }

    fun updateBannerUI() {
        // Both buttons are enabled before the visibility pass so that it gives them full alpha and
        // attaches their click handlers.
        val buttonSaveByPartner = findViewById<AppCompatButton>(R.id.button_single_step_save)
        buttonSaveByPartner.isEnabled = true

        val buttonDisplayByVendor = findViewById<AppCompatButton>(R.id.button_display_by_vendors)
        buttonDisplayByVendor.isEnabled = true

        updateItemsVisibility()
    }

    /**
     * A disabled button gets alpha 0.3 and keeps any click listener it already had. An enabled
     * button gets alpha 1 and a new listener that calls whichever listener is registered at tap
     * time.
     */
    private fun updateItemsVisibility() {
        val buttonSave = findViewById<AppCompatButton>(R.id.button_single_step_save)
        buttonSave.alpha = if (buttonSave.isEnabled) 1f else 0.3f
        if (buttonSave.isEnabled)
            buttonSave.setOnClickListener { listener?.onClickSaveButton() }

        val buttonDisplayByVendors = findViewById<AppCompatButton>(R.id.button_display_by_vendors)
        buttonDisplayByVendors.alpha = if (buttonDisplayByVendors.isEnabled) 1f else 0.3f
        if (buttonDisplayByVendors.isEnabled)
            buttonDisplayByVendors.setOnClickListener { listener?.onClickDisplayByVendor() }
    }

    fun updateConsentableCounter(consentableCounter: String) {
        val labelCounter = findViewById<AppCompatTextView>(R.id.text_consent_counter)
        labelCounter.text = consentableCounter
        // Forced to visible on every update, whatever visibility the label had before.
        labelCounter.visibility = VISIBLE
    }

    interface OnClickButtonListener {
        fun onClickSaveButton()
        fun onClickDisplayByVendor()
    }
}
