package com.fenmelio.appconsent.core

/**
 * Marker of the SDK's premium edition APIs, such as [AppConsentCoreXchange].
 */
interface AppConsentCorePremium
