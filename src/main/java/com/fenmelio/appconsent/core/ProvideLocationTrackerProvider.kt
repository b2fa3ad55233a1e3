/*
 * A no-argument function that gets a LocationTrackerProvider from the CoreInjector on each call,
 * leaving reuse to the injector.
 */
package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.provider.LocationTrackerProvider

internal class ProvideLocationTrackerProvider(private val coreInjector: CoreInjector) : () -> LocationTrackerProvider {
    override fun invoke(): LocationTrackerProvider {
        return coreInjector.provideLocationTrackerProvider()
    }
}
