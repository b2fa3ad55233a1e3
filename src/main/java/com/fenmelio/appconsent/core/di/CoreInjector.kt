package com.fenmelio.appconsent.core.di

import android.preference.PreferenceManager
import com.fenmelio.appconsent.core.api.AppConsentServiceFactory
import com.fenmelio.appconsent.core.dao.StateDao
import com.fenmelio.appconsent.core.model.mapper.ApiConsentMapper
import com.fenmelio.appconsent.core.model.mapper.ConsentMapper
import com.fenmelio.appconsent.core.model.mapper.ConsentableMapper
import com.fenmelio.appconsent.core.model.mapper.ThemeMapper
import com.fenmelio.appconsent.core.model.mapper.VendorMapper
import com.fenmelio.appconsent.core.provider.ConfigurationProvider
import com.fenmelio.appconsent.core.provider.ConsentProvider
import com.fenmelio.appconsent.core.provider.LocationTrackerProvider
import com.fenmelio.appconsent.core.provider.UserProvider
import com.fenmelio.appconsent.core.provider.XChangeProvider
import com.fenmelio.appconsent.core.repository.ConsentRepository
import com.fenmelio.appconsent.core.repository.ReducerRepository
import com.fenmelio.appconsent.core.repository.XchangeRepository
import com.fenmelio.appconsent.core.util.ContextCore
import kotlinx.serialization.json.Json

/**
 * Makes the core's parts, once per application context.
 */
object CoreInjector {

    /**
     * Holds one graph, for the context of the last init that changed it.
     */
    private var graph: Graph? = null

    fun init(contextCore: ContextCore) {
        // Contexts are compared by identity. Calling init again with the same context keeps the
        // existing parts and their in-memory state. A different context builds every part anew.
        if (graph?.contextCore?.context !== contextCore.context) graph = Graph(contextCore)
    }

    /**
     * Any provide call made before init throws IllegalStateException with this message.
     */
    private val parts: Graph get() = checkNotNull(graph) { "CoreInjector.init was not called" }

    fun provideStateDao() = parts.stateDao
    fun provideConsentMapper() = parts.consentMapper
    fun provideConsentableMapper() = parts.consentableMapper
    fun provideVendorMapper() = parts.vendorMapper
    fun provideThemeMapper() = parts.themeMapper
    fun provideConsentRepository() = parts.consentRepository
    fun provideReducerRepository() = parts.reducerRepository
    fun provideXchangeRepository() = parts.xchangeRepository
    fun provideConsentProvider() = parts.consentProvider
    fun provideUserProvider() = parts.userProvider
    fun provideConfigurationProvider() = parts.configurationProvider
    fun provideXChangeProvider() = parts.xchangeProvider
    fun provideLocationTrackerProvider() = parts.locationTrackerProvider

    private class Graph(val contextCore: ContextCore) {
        val context = contextCore.context
        /**
         * All parts share the default preferences, the file where the IABTCF keys are written for
         * other SDKs.
         */
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        /**
         * ignoreUnknownKeys lets stored or received JSON that has extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
        /**
         * lazy, so the HTTP client, and the repositories built on it, are only created on first
         * use.
         */
        val client by lazy { AppConsentServiceFactory.createClient() }
        val stateDao = StateDao(prefs, json)
        val vendorMapper = VendorMapper()
        val consentableMapper = ConsentableMapper(vendorMapper)
        val consentMapper = ConsentMapper(consentableMapper, vendorMapper)
        val themeMapper = ThemeMapper()
        val consentProvider = ConsentProvider(context, prefs, stateDao)
        val userProvider = UserProvider(context, prefs)
        val configurationProvider = ConfigurationProvider(prefs, json)
        val xchangeProvider = XChangeProvider(context, prefs, json)
        val locationTrackerProvider = LocationTrackerProvider(contextCore, json)
        val consentRepository by lazy {
            ConsentRepository(client, stateDao, consentMapper,
                ApiConsentMapper(consentProvider, configurationProvider, userProvider),
                consentProvider, configurationProvider, userProvider)
        }
        val reducerRepository = ReducerRepository()
        val xchangeRepository by lazy { XchangeRepository(client) }
    }
}
