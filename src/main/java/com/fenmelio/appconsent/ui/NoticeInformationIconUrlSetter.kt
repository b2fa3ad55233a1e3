package com.fenmelio.appconsent.ui

/**
 * Single-argument callback that writes the given string into noticeInformationIconUrl.
 */
internal class NoticeInformationIconUrlSetter(private val theme: AppConsentTheme) : (String) -> Unit {
    /**
     * The string is stored unchanged as noticeInformationIconUrl and is not checked or converted
     * here.
     */
    override fun invoke(it: String) {
        theme.noticeInformationIconUrl = it
    }
}
