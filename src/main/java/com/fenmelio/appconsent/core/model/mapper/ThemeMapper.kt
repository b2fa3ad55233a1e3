package com.fenmelio.appconsent.core.model.mapper

import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.api.proto.Configuration

/**
 * With no configuration, or none with a theme, the theme is empty and the local one stays.
 */
class ThemeMapper : Mapper<Configuration?, RemoteTheme> {
    /**
     * Every RemoteTheme field defaults to null, so an empty theme overrides nothing local.
     */
    override fun mapFrom(from: Configuration?): RemoteTheme = from?.theme ?: RemoteTheme()
}
