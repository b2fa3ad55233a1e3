package com.fenmelio.appconsent.core.repository

import com.fenmelio.appconsent.core.dao.StateDao
import com.fenmelio.appconsent.core.model.Consent
import com.fenmelio.appconsent.core.model.api.proto.HelloReply
import com.fenmelio.appconsent.core.model.api.proto.HelloRequest
import com.fenmelio.appconsent.core.model.api.proto.SaveReply
import com.fenmelio.appconsent.core.model.api.proto.SaveRequest
import com.fenmelio.appconsent.core.model.api.proto.VendorList
import com.fenmelio.appconsent.core.model.mapper.ApiConsentMapper
import com.fenmelio.appconsent.core.model.mapper.ConsentMapper
import com.fenmelio.appconsent.core.model.reducer.Reducer
import com.fenmelio.appconsent.core.provider.ConfigurationProvider
import com.fenmelio.appconsent.core.provider.ConsentProvider
import com.fenmelio.appconsent.core.provider.ResourceProvider
import com.fenmelio.appconsent.core.provider.UserProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.Locale

class ConsentRepository internal constructor(
    private val client: HttpClient,
    private val stateDao: StateDao,
    private val consentMapper: ConsentMapper,
    private val apiConsentMapper: ApiConsentMapper,
    private val consentProvider: ConsentProvider,
    private val configurationProvider: ConfigurationProvider,
    private val userProvider: UserProvider
) {

    /**
     * Says hello to the consent server and takes the notice content it answers into the state.
     */
    fun getConsent(appKey: String): Flow<Consent> = flow {
        val reply = client.post<HelloReply>(ResourceProvider.helloUrl) {
            contentType(ContentType.Application.Json)
            body = HelloRequest(appKey, userProvider.userId, Locale.getDefault().language, ResourceProvider.userAgent)
        }
        configurationProvider.helloReply = reply
        val state = Reducer.load(stateDao.getState(), reply.vendorList ?: VendorList())
        stateDao.save(state)
        emit(consentMapper.mapFrom(state))
    }

    /**
     * Records the state's consents, then sends them; until the server takes them a sync stays due.
     */
    fun saveConsents(appKey: String): Flow<Boolean> = flow {
        val state = checkNotNull(stateDao.getState()) { "No consent to save" }
        consentProvider.saveConsents(state)
        configurationProvider.helloReply?.let {
            configurationProvider.lastGvlVersion = it.vendorList?.gvlVersion ?: 0
            configurationProvider.lastCmpHash = it.cmpHash.orEmpty()
        }
        val reply = client.post<SaveReply>(ResourceProvider.sendConsentsUrl) {
            contentType(ContentType.Application.Json)
            body = SaveRequest(appKey, userProvider.userId, apiConsentMapper.mapFrom(state), ResourceProvider.userAgent)
        }
        check(reply.error.code == 0) { "Consents not saved: ${reply.error.code} ${reply.error.message}" }
        consentProvider.isSyncNeeded = false
        emit(true)
    }
}
