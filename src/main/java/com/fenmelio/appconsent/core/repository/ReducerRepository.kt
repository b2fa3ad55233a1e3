package com.fenmelio.appconsent.core.repository

import com.fenmelio.appconsent.core.provider.ResourceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The reducer of the consent store. Its script (reducerUrl) needs a JavaScript engine, which is
 * not available; the Kotlin stand-in Reducer does its work, so the script is named, not fetched.
 */
class ReducerRepository {
    fun getReducer(): Flow<String> = flowOf(ResourceProvider.reducerUrl)
}
