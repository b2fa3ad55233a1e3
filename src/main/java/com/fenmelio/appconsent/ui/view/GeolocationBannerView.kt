/*
 * Shows a geolocation consent banner inside a LinearLayout, with deny, accept and save buttons
 * whose clicks all go to one listener. The layout is inflated and coloured from the injected theme
 * when the view is built. setGeoPurposes stores the purposes and then chooses the button setup: a
 * lone save button, or a styled deny/accept pair. Clicks that happen before a listener is set do
 * nothing.
 */
package com.fenmelio.appconsent.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.fenmelio.appconsent.core.model.BannerType
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.ui.AppConsentTheme
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.util.applyTint
import com.fenmelio.appconsent.ui.util.dpToPx
import com.fenmelio.appconsent.ui.util.getBackgroundSolidStrokeRectangle
import com.fenmelio.appconsent.ui.util.getCopyrights

internal class GeolocationBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : LinearLayout(context, attrs) {

    /**
     * Resolved lazily, but initUI reads it during init, so the theme is fetched while the view is
     * being built.
     */
    private val theme: AppConsentTheme by lazy { UIInjector.provideAppConsentTheme() }

    private var listener: OnClickGeolocButtonListener? = null
    /**
     * Starts empty, so isAllSelected is false until setGeoPurposes is called.
     */
    private var geoPurposes = listOf<Consentable>()

    init {
        // Inflating must come before every findViewById below, or the lookups find no views.
        inflate(context, R.layout.view_banner_geolocation_view, this)
        findViewById<AppCompatButton>(R.id.geo_deny).setOnClickListener {
            listener?.onClickDeny()
        }
        findViewById<AppCompatButton>(R.id.geo_accept).setOnClickListener {
            listener?.onClickAccept()
        }
        findViewById<AppCompatButton>(R.id.geo_save).setOnClickListener {
            listener?.onClickSave()
        }
        initUI()
    }

    private fun initUI() {
        findViewById<LinearLayoutCompat>(R.id.geo_banner).setBackgroundColor(theme.geoNoticeBannerBackgroundColor)
        findViewById<AppCompatTextView>(R.id.geo_copyright).text = context.getCopyrights()
        findViewById<AppCompatTextView>(R.id.geo_copyright).setTextColor(theme.copyrightColor)
    }

    fun setGeoPurposes(geoPurposes: List<Consentable>) {
        this.geoPurposes = geoPurposes
        // Two purposes, neither PENDING, show only the save button. A single purpose always gets
        // accept/deny, even when it has already been answered.
        if (isAllSelected() && geoPurposes.size > 1) {
            displaySaveButton()
        } else {
            displayAcceptDenyButtons()
        }
    }

    fun setOnClickButtonListener(listener: OnClickGeolocButtonListener) {
        this.listener = listener
    }

    fun displaySaveButton() {
        val layoutAcceptDeny = findViewById<LinearLayoutCompat>(R.id.layout_accept_deny)
        layoutAcceptDeny.visibility = View.GONE
        // A transparent theme button background gives white text. Any other background colour is
        // used as the text colour, drawn on a fill of the border colour.
        val textColor = if (theme.buttonBackgroundColor == ContextCompat.getColor(context, android.R.color.transparent)) {
            ContextCompat.getColor(context, R.color.appconsent_white)
        } else {
            theme.buttonBackgroundColor
        }
        val strokeColor = theme.buttonBorderColor
        val saveBtn = findViewById<AppCompatButton>(R.id.geo_save)
        saveBtn.setTextColor(textColor)
        // Fill and stroke both use the border colour, with no inset.
        saveBtn.background = saveBtn.getBackgroundSolidStrokeRectangle(
            solidColor = strokeColor,
            strokeColor = strokeColor,
            padding = 0
        )
        saveBtn.text = theme.buttonSave
        saveBtn.visibility = View.VISIBLE
    }

    private fun displayAcceptDenyButtons() {
        val highlightAccept = theme.highlightAcceptAllButton
        var textColor = theme.buttonTextColor
        val strokeColor = theme.buttonBorderColor
        var solidColor = theme.buttonBackgroundColor

        // The left and right padding is shared by both buttons. Vertical padding is 8dp, converted
        // per button.
        val paddingLeftRight = 16f.dpToPx(context)

        val denyBtn = findViewById<AppCompatButton>(R.id.geo_deny)
        // Texts are replaced only for more than one purpose. With one or none, the texts from the
        // layout stay.
        if (geoPurposes.size > 1) {
            denyBtn.text = theme.buttonDenyAllText
        }
        denyBtn.setTextColor(textColor)
        denyBtn.background = denyBtn.getBackgroundSolidStrokeRectangle(
            solidColor = solidColor,
            strokeColor = strokeColor,
            padding = 0
        )
        // The icon is tinted with the text colour and placed at the end position. If the drawable
        // cannot be loaded, no icon is set.
        denyBtn.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            AppCompatResources.getDrawable(denyBtn.context, R.drawable.appconsent_ic_disallow)
                ?.applyTint(textColor),
            null
        )
        denyBtn.setPadding(paddingLeftRight, 8f.dpToPx(denyBtn.context), paddingLeftRight, 8f.dpToPx(denyBtn.context))

        val acceptBtn = findViewById<AppCompatButton>(R.id.geo_accept)
        if (geoPurposes.size > 1) {
            acceptBtn.text = theme.buttonAcceptAllText
        }
        // A transparent background first becomes white, then it is swapped with the text colour.
        // For example, with transparent background and black text, the accept button gets a black
        // fill and white text and icon.
        if (highlightAccept) {
            if (solidColor == ContextCompat.getColor(acceptBtn.context, android.R.color.transparent)) {
                solidColor = ContextCompat.getColor(acceptBtn.context, R.color.appconsent_white)
            }
            // Highlighted accept button swaps text and background colours
            val swapColor = solidColor
            solidColor = textColor
            textColor = swapColor
        }
        acceptBtn.setTextColor(textColor)
        acceptBtn.background = acceptBtn.getBackgroundSolidStrokeRectangle(
            solidColor = solidColor,
            strokeColor = strokeColor,
            padding = 0
        )
        acceptBtn.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            AppCompatResources.getDrawable(acceptBtn.context, R.drawable.appconsent_ic_allow)
                ?.applyTint(textColor),
            null
        )
        acceptBtn.setPadding(
            paddingLeftRight,
            8f.dpToPx(acceptBtn.context),
            paddingLeftRight,
            8f.dpToPx(acceptBtn.context)
        )
    }

    /**
     * Purposes with other banner types are ignored, so a non-empty list with no GEOLOCATION_AD or
     * GEOLOCATION_MARKET entry still counts as all selected.
     */
    private fun isAllSelected(): Boolean {
        return geoPurposes.isNotEmpty() && geoPurposes.filter {
            it.bannerType == BannerType.GEOLOCATION_AD || it.bannerType == BannerType.GEOLOCATION_MARKET
        }.none {
            it.status == ConsentStatus.PENDING
        }
    }

    /**
     * Implemented by the owner of the banner. Each method maps to one button.
     */
    interface OnClickGeolocButtonListener {
        fun onClickAccept()
        fun onClickDeny()
        fun onClickSave()
    }
}
