package com.fenmelio.appconsent.ui.ui.finish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.util.getBackgroundSolidStrokeRectangle
import com.fenmelio.appconsent.ui.util.getCopyrights

internal class FinishActivity: AppConsentActivity(R.layout.activity_finish) {
    companion object {
        /**
         * Builds an explicit intent with no extras. The RESULT_OK set on close only reaches a
         * caller that started this screen for a result.
         */
        fun getStartIntent(context: Context) = Intent(context, FinishActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe call skips hiding when the window has no support action bar.
        supportActionBar?.apply {
            hide()
        }
        initUI()
    }

    private fun initUI() {
        when {
           // The icon URL wins over the icon drawable. When both are null, the brand icon keeps
           // whatever visibility the layout gives it.
           appConsentTheme.iconUrl != null -> {
                findViewById<AppCompatImageView>(R.id.image_brand_icon).apply {
                    visibility = View.VISIBLE
                }
                // Glide loads asynchronously and is bound to this activity's lifecycle, so the
                // image may appear after initUI returns.
                Glide.with(this)
                    .load(appConsentTheme.iconUrl)
                    .into(findViewById(R.id.image_brand_icon))
            }
           appConsentTheme.icon != null -> {
               findViewById<AppCompatImageView>(R.id.image_brand_icon).apply {
                   visibility = View.VISIBLE
               }
                findViewById<AppCompatImageView>(R.id.image_brand_icon)
                    .setImageDrawable(appConsentTheme.icon)
            }
        }

        when {
            // A null, empty or whitespace-only URL falls through to the drawable check. If a
            // valid-looking URL fails to load, error() shows the bundled success drawable instead.
            !appConsentTheme.noticeSuccessImageUrl.isNullOrBlank() -> {
                Glide.with(this)
                    .load(appConsentTheme.noticeSuccessImageUrl)
                    .error(R.drawable.ic_finish_success)
                    .into(findViewById(R.id.image_success))
            }
           appConsentTheme.noticeSuccessImage != null -> {
                findViewById<AppCompatImageView>(R.id.image_success)
                    .setImageDrawable(appConsentTheme.noticeSuccessImage)
            }
            else -> findViewById<AppCompatImageView>(R.id.image_success).setImageResource(R.drawable.ic_finish_success)
        }

        val accentColor = appConsentTheme.buttonBorderColor

        // Fill and stroke both use the border colour, with no inset, so the button shows as one
        // solid block of that colour.
        findViewById<AppCompatButton>(R.id.button_close).background =
            findViewById<AppCompatButton>(R.id.button_close).getBackgroundSolidStrokeRectangle(accentColor, accentColor, 0)

        val buttonBackgroundColor = appConsentTheme.buttonBackgroundColor
        // With a transparent button background, for example, the text becomes white over the solid
        // fill in the border colour. Any other background colour is used as the text colour.
        val buttonTextColor = if (buttonBackgroundColor == ContextCompat.getColor(this, android.R.color.transparent))
            ContextCompat.getColor(this, R.color.appconsent_white)
        else
            appConsentTheme.buttonBackgroundColor

        findViewById<AppCompatButton>(R.id.button_close).setTextColor(buttonTextColor)
        findViewById<AppCompatButton>(R.id.button_close).text = appConsentTheme.buttonClose
        findViewById<AppCompatButton>(R.id.button_close).setOnClickListener {
            // The result is set before finish() so that it is delivered with this activity's
            // finish.
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<AppCompatTextView>(R.id.text_copyright).setTextColor(appConsentTheme.copyrightColor)
        findViewById<AppCompatTextView>(R.id.text_copyright).text = this.getCopyrights()
        // Compact mode plus every separator flag turns each div, paragraph, list and list item
        // into a single line break. The same flags are used for all three texts so they render
        // alike.
        findViewById<AppCompatTextView>(R.id.text_congrats).text = HtmlCompat.fromHtml(appConsentTheme.finishTitleText,
            HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM)
        findViewById<AppCompatTextView>(R.id.text_description).text =
            HtmlCompat.fromHtml(appConsentTheme.finishDescriptionText, HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM)
        findViewById<AppCompatTextView>(R.id.text_subtitle).text =
            HtmlCompat.fromHtml(appConsentTheme.finishSubtitleText, HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM)
        // Without a movement method, links parsed from the HTML would show but not respond to
        // taps.
        findViewById<AppCompatTextView>(R.id.text_congrats).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<AppCompatTextView>(R.id.text_description).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<AppCompatTextView>(R.id.text_subtitle).movementMethod =
            LinkMovementMethod.getInstance()

        // A text colour of 0 is treated as unset, and the three texts keep their layout colours.
        if (appConsentTheme.textColor != 0) {
            findViewById<AppCompatTextView>(R.id.text_congrats).setTextColor(appConsentTheme.textColor)
            findViewById<AppCompatTextView>(R.id.text_description).setTextColor(appConsentTheme.textColor)
            findViewById<AppCompatTextView>(R.id.text_subtitle).setTextColor(appConsentTheme.textColor)
        }
    }

    /**
     * super is not called, so the activity stays open and the close button remains the only exit.
     */
    override fun onBackPressed() {
        // back press is ignored on this screen
    }

}
