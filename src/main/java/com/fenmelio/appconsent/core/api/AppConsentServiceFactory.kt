/*
 * Builds the Ktor HTTP client used for the consent API, running on the OkHttp engine. The client
 * sends the user agent from ResourceProvider, parses JSON leniently and gives up after 5 seconds.
 * createClient first gets the platform's default X509 trust manager and then the list of allowed
 * connection specs, and hands both to the OkHttp configuration.
 */
package com.fenmelio.appconsent.core.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.UserAgent
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import java.security.KeyStore
import java.util.ArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import com.fenmelio.appconsent.core.provider.ResourceProvider
import kotlinx.serialization.json.Json
import okhttp3.ConnectionSpec
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

object AppConsentServiceFactory {

    fun createClient(): HttpClient {
        return HttpClient(OkHttp) {
            // The same trust manager instance goes to createConnectionSpecs and to
            // sslSocketFactory, because OkHttp takes the trust manager together with the socket
            // factory.
            val trustManager = createTrustManager()
            val connectionSpecs = createConnectionSpecs(trustManager)
            install(UserAgent) {
                agent = ResourceProvider.userAgent
            }
            install(JsonFeature) {
                serializer = KotlinxSerializer(
                    Json {
                        isLenient = true
                        ignoreUnknownKeys = true
                    }
                )
            }
            install(HttpTimeout) {
                // All three limits are 5000 ms, so a stalled connect, a silent socket or a slow
                // overall call each fail after 5 seconds.
                socketTimeoutMillis = 5_000
                requestTimeoutMillis = 5_000
                connectTimeoutMillis = 5_000
            }
            engine {
                config {
                    sslSocketFactory(TLSSocketFactory(), trustManager)
                    connectionSpecs(connectionSpecs)
                    addInterceptor(createHttpLoggingInterceptor())
                }
            }
        }
    }

    private fun createHttpLoggingInterceptor() = HttpLoggingInterceptor()
        .apply { level = HttpLoggingInterceptor.Level.NONE }

    private fun createConnectionSpecs(trustManager: TrustManager): ArrayList<ConnectionSpec> {
        SSLContext.getInstance("TLSv1.2")
            .init(null, arrayOf(trustManager), null)

        val cs = ConnectionSpec
            .Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .build()

        // Make sure HTTP is still allowed by using the built-in COMPATIBLE_TLS and CLEARTEXT specs
        return object : ArrayList<ConnectionSpec>() {
            init {
                // The TLS 1.2-only spec is added first, ahead of the broader COMPATIBLE_TLS.
                add(cs)
                add(ConnectionSpec.COMPATIBLE_TLS)
                add(ConnectionSpec.CLEARTEXT)
            }
        }
    }

    private fun createTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .also { it.init(null as KeyStore?) }
        val trustManagers = factory.trustManagers
        // Throws IllegalStateException unless there is exactly one X509TrustManager, so the cast
        // below cannot fail.
        check(trustManagers.size == 1
                && trustManagers[0] is X509TrustManager) {
            "Unexpected default trust managers:" + trustManagers.contentToString()
        }
        return trustManagers[0] as X509TrustManager
    }
}
