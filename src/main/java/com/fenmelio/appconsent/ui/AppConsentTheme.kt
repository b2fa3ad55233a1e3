package com.fenmelio.appconsent.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.TranslatableText
import com.fenmelio.appconsent.ui.util.isColorWith3Digits
import com.fenmelio.appconsent.ui.util.notNullOrEmpty
import java.util.Locale

/**
 * The colours, images and texts of the consent screens: the SDK's own from the Builder, replaced
 * by those of the theme that the consent server sends (loadFromRemote).
 */
class AppConsentTheme private constructor(context: Context) {
    var textColor = ContextCompat.getColor(context, R.color.appconsent_dark_grey)
    var copyrightColor = Color.GRAY
    var bannerTitleColor = textColor
    var bannerBackgroundColor = Color.WHITE
    var separatorColor = Color.LTGRAY
    var buttonBorderColor = 0xFF1565C0.toInt()
    var buttonTextColor = buttonBorderColor
    var buttonBackgroundColor = Color.TRANSPARENT
    var onboardingBackgroundColor = Color.WHITE
    var onboardingBannerBackgroundColor = Color.WHITE
    var geoNoticeBackgroundColor = Color.WHITE
    var geoNoticeBannerBackgroundColor = Color.WHITE
    var switchUnsetColor = Color.LTGRAY
    var switchUnsetButtonColor = Color.WHITE
    var switchOnColor = 0xFF43A047.toInt()
    var switchOnButtonColor = Color.WHITE
    var switchOffColor = 0xFFE53935.toInt()
    var switchOffButtonColor = Color.WHITE
    var statusBarColor = 0xFF0D47A1.toInt()
    var actionBarColor = buttonBorderColor
    var actionBarTextColor = Color.WHITE

    var iconUrl: String? = null
    var onboardingImageUrl: String? = null
    var noticeSuccessImageUrl: String? = null
    var noticeInformationIconUrl: String? = null
    var geoAdvertisingIconUrl: String? = null
    var actionBarIconUrl: String? = null
    var icon: Drawable? = null
    var noticeSuccessImage: Drawable? = null
    var noticeInformationIcon: Drawable? = null

    var highlightAcceptAllButton = false
    var displayConfigCloseHeader = false

    var buttonAcceptAllText: String = context.getString(R.string.appconsent_button_accept_all)
    var buttonConfigureText: String = context.getString(R.string.appconsent_button_configure)
    var buttonDenyAllText: String = context.getString(R.string.appconsent_button_deny_all)
    var buttonLearnMoreText: String = context.getString(R.string.appconsent_button_learn_more)
    var buttonClose: String = context.getString(R.string.appconsent_consentable_details_dialog_close_button)
    var buttonRefineByPartner: String = context.getString(R.string.appconsent_button_refine_by_partner)
    var buttonSave: String = context.getString(R.string.appconsent_button_save)
    var buttonSeeMandatoryPurpose: String? = null
    var buttonSeeMandatoryFeature: String? = null
    var introductionTitleText: String = context.getString(R.string.appconsent_introduction_title)
    var introductionText: String = context.getString(R.string.appconsent_introduction_text)
    var introductionDetailsText: String? = null
    var introductionConclusionText: String? = null
    var finishTitleText: String = context.getString(R.string.appconsent_finish_title)
    var finishSubtitleText: String = context.getString(R.string.appconsent_finish_subtitle)
    var finishDescriptionText: String = context.getString(R.string.appconsent_finish_description)
    var noticeActionBarTitle: String = context.getString(R.string.appconsent_notice_title)
    var noticeLabelDataCollectionText: String = context.getString(R.string.appconsent_notice_label_data_collection)
    var noticeLabelOtherUsageText: String = context.getString(R.string.appconsent_notice_label_other_usage)
    var noticeInformationTitle: String? = null
    var noticeInformationListTitleText = ""
    var noticeInformationListItems: List<String>? = null

    class Builder(private val context: Context) {
        fun build() = AppConsentTheme(context)
    }

    companion object {
        // "#rgb" stands for "#rrggbb"; a colour that can't be read gives 0, which the screens take as unset.
        fun getSafeColorValue(color: String): Int {
            var hex = color
            color.isColorWith3Digits { hex = "#" + it.drop(1).map { digit -> "$digit$digit" }.joinToString("") }
            return try {
                Color.parseColor(hex)
            } catch (e: IllegalArgumentException) {
                0
            }
        }

        // The text in the locale's language; none when it has no translation.
        fun getTextValue(texts: List<TranslatableText>, locale: Locale): String? =
            texts.firstOrNull { it.language == locale.language }?.value

        /**
         * Applies the theme that the consent server sends to the theme in use: each value it
         * holds replaces the current one.
         */
        fun loadFromRemote(remoteTheme: RemoteTheme, locale: Locale = Locale.getDefault()) {
            val theme = AppConsentThemeProvider()
            with(remoteTheme) {
                textColor.notNullOrEmpty(TextColorSetter(theme))
                copyrightColor.notNullOrEmpty(CopyrightColorSetter(theme))
                bannerTitleColor.notNullOrEmpty(BannerTitleColorSetter(theme))
                bannerBackgroundColor.notNullOrEmpty(BannerBackgroundColorSetter(theme))
                separatorColor.notNullOrEmpty(SeparatorColorSetter(theme))
                buttonBorderColor.notNullOrEmpty(ButtonBorderColorSetter(theme))
                buttonBackgroundColor.notNullOrEmpty(ButtonBackgroundColorSetter(theme))
                onboardingBackgroundColor.notNullOrEmpty(OnboardingBackgroundColorSetter(theme))
                onboardingBannerBackgroundColor.notNullOrEmpty(OnboardingBannerBackgroundColorSetter(theme))
                geoNoticeBackgroundColor.notNullOrEmpty(GeoNoticeBackgroundColorSetter(theme))
                geoNoticeBannerBackgroundColor.notNullOrEmpty(GeoNoticeBannerBackgroundColorSetter(theme))
                switchUnsetColor.notNullOrEmpty(SwitchUnsetColorSetter(theme))
                switchUnsetButtonColor.notNullOrEmpty(SwitchUnsetButtonColorSetter(theme))
                switchOnColor.notNullOrEmpty(SwitchOnColorSetter(theme))
                switchOnButtonColor.notNullOrEmpty(SwitchOnButtonColorSetter(theme))
                switchOffColor.notNullOrEmpty(SwitchOffColorSetter(theme))
                switchOffButtonColor.notNullOrEmpty(SwitchOffButtonColorSetter(theme))
                statusBarColor.notNullOrEmpty(StatusBarColorSetter(theme))
                actionBarColor.notNullOrEmpty(ActionBarColorSetter(theme))
                actionBarTextColor.notNullOrEmpty(ActionBarTextColorSetter(theme))
                iconUrl.notNullOrEmpty(IconUrlSetter(theme))
                onboardingImageUrl.notNullOrEmpty(OnboardingImageUrlSetter(theme))
                noticeSuccessImageUrl.notNullOrEmpty(NoticeSuccessImageUrlSetter(theme))
                noticeInformationIconUrl.notNullOrEmpty(NoticeInformationIconUrlSetter(theme))
                geoAdvertisingIconUrl.notNullOrEmpty(GeoAdvertisingIconUrlSetter(theme))
                actionBarIconUrl.notNullOrEmpty(ActionBarIconUrlSetter(theme))
                buttonAcceptAllText.notNullOrEmpty(ButtonAcceptAllTextSetter(theme, this, locale))
                buttonConfigureText.notNullOrEmpty(ButtonConfigureTextSetter(theme, this, locale))
                buttonDenyAllText.notNullOrEmpty(ButtonDenyAllTextSetter(theme, this, locale))
                buttonLearnMoreText.notNullOrEmpty(ButtonLearnMoreTextSetter(theme, this, locale))
                buttonClose.notNullOrEmpty(ButtonCloseTextSetter(theme, this, locale))
                buttonRefineByPartner.notNullOrEmpty(ButtonRefineByPartnerTextSetter(theme, this, locale))
                buttonSave.notNullOrEmpty(ButtonSaveTextSetter(theme, this, locale))
                buttonSeeMandatoryPurpose.notNullOrEmpty(ButtonSeeMandatoryPurposeTextSetter(theme, this, locale))
                buttonSeeMandatoryFeature.notNullOrEmpty(ButtonSeeMandatoryFeatureTextSetter(theme, this, locale))
                introductionTitleText.notNullOrEmpty(IntroductionTitleTextSetter(theme, this, locale))
                introductionText.notNullOrEmpty(IntroductionTextSetter(theme, this, locale))
                introductionDetailsText.notNullOrEmpty(IntroductionDetailsTextSetter(theme, this, locale))
                introductionConclusionText.notNullOrEmpty(IntroductionConclusionTextSetter(theme, this, locale))
                finishTitleText.notNullOrEmpty(FinishTitleTextSetter(theme, this, locale))
                finishSubtitleText.notNullOrEmpty(FinishSubtitleTextSetter(theme, this, locale))
                finishDescriptionText.notNullOrEmpty(FinishDescriptionTextSetter(theme, this, locale))
                noticeActionBarTitle.notNullOrEmpty(NoticeActionBarTitleTextSetter(theme, this, locale))
                noticeLabelDataCollectionText.notNullOrEmpty(NoticeLabelDataCollectionTextSetter(theme, this, locale))
                noticeLabelOtherUsageText.notNullOrEmpty(NoticeLabelOtherUsageTextSetter(theme, this, locale))
            }
        }
    }
}
