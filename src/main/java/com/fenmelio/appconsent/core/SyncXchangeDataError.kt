package com.fenmelio.appconsent.core

import kotlinx.coroutines.flow.FlowCollector

// Errors of the exchange data sync are ignored.
internal suspend fun FlowCollector<Boolean>.handleSyncXchangeDataError(error: Throwable) = Unit
