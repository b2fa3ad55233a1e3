/*
 * Maps each consentable view kind to a fixed negative integer id, with a reverse lookup from id
 * back to the enum.
 */
package com.fenmelio.appconsent.ui.model

enum class ConsentableViewType(val id: Int) {
    PURPOSE(-1),
    PURPOSE_FROM_NOTICE(-2),
    LABEL(-3),
    HEADER(-4),
    FOOTER(-5),
    SAVE(-6),
    BANNER(-7),
    BANNER_GEOLOC(-8),
    COPYRIGHT(-9),
    UNDEFINED(-10);

    companion object {
        /**
         * This overloads the generated valueOf(String) with an Int lookup, and it never throws:
         * valueOf(-3) gives LABEL, while any id without a match, such as 0, falls through to
         * UNDEFINED.
         */
        fun valueOf(typeId: Int) : ConsentableViewType {
            return when (typeId) {
                PURPOSE.id -> PURPOSE
                PURPOSE_FROM_NOTICE.id -> PURPOSE_FROM_NOTICE
                LABEL.id -> LABEL
                HEADER.id -> HEADER
                FOOTER.id -> FOOTER
                SAVE.id -> SAVE
                BANNER.id -> BANNER
                BANNER_GEOLOC.id -> BANNER_GEOLOC
                COPYRIGHT.id -> COPYRIGHT
                else -> UNDEFINED
            }
        }
    }
}
