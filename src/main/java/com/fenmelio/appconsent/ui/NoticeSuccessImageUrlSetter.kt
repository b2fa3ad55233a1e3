package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string into noticeSuccessImageUrl.
 */
internal class NoticeSuccessImageUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as noticeSuccessImageUrl and is not checked or converted
     * here.
     */
    override fun invoke(it: String) {
        theme.noticeSuccessImageUrl = it
    }
}
