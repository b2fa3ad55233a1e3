package com.fenmelio.appconsent.core.repository

import com.fenmelio.appconsent.core.model.api.XChangeDataShip
import com.fenmelio.appconsent.core.provider.ResourceProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class XchangeRepository(private val client: HttpClient) {
    fun postXChangeData(ship: XChangeDataShip): Flow<Boolean> = flow {
        client.post<Unit>(ResourceProvider.shipUrl) {
            contentType(ContentType.Application.Json)
            body = ship
        }
        emit(true)
    }
}
