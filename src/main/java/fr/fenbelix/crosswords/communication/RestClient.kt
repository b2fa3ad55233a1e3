/*
 * Builds one ApiCalls service per server at first use of RestClient. All three share the ApiCalls
 * interface but differ in base URL. Each gets its own OkHttpClient with the same timeouts.
 */
package fr.fenbelix.crosswords.communication

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import fr.fenbelix.crosswords.Commons

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestClient {

    private const val ROOT = "https://middleware.example/"
    /**
     * A getter, so the property is read each time; the client is built only once, so a later
     * change has no effect.
     */
    private val ROOT_CROSSWORDS get() = System.getProperty("crosswords.server.assets", "https://assets.example/h/assets-mobile/")
    /**
     * Read once when the object initializes, so the property must be set before first use.
     */
    private val ROOT_REGISTER_TOKEN = System.getProperty("crosswords.server.push", "https://push.example/service/device/fcm/")

    var REST: ApiCalls? = null

    var REST_CROSSWORDS: ApiCalls? = null

    var REST_REGISTER_TOKEN_CLIENT: ApiCalls? = null

    /**
     * Object init runs on first access to RestClient, so the three fields are set before any
     * caller reads them.
     */
    init {
        setupRestClient()
        setupRestCrosswordsClient()
        setupRegisterTokenClient()
    }

    private fun setupRestClient() {
        REST = Retrofit.Builder().baseUrl(ROOT)
            .addConverterFactory(GsonConverterFactory.create()).client(setupClient()).build()
            .create(ApiCalls::class.java)
    }

    private fun setupRestCrosswordsClient() {
        REST_CROSSWORDS = Retrofit.Builder().baseUrl(ROOT_CROSSWORDS)
            .addConverterFactory(GsonConverterFactory.create()).client(setupClient()).build()
            .create(ApiCalls::class.java)
    }

    private fun setupClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // Level NONE means the interceptor logs nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }

        return OkHttpClient.Builder()
            .connectTimeout(Commons.DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(Commons.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .addInterceptor(logging)
            .build()
    }

    private fun setupRegisterTokenClient() {
        // Async callbacks for this client run on this single background thread instead of the main
        // thread, and in the order they complete.
        val callbackExecutor = Executors.newSingleThreadExecutor()

        REST_REGISTER_TOKEN_CLIENT = Retrofit.Builder().baseUrl(ROOT_REGISTER_TOKEN)
            .addConverterFactory(GsonConverterFactory.create()).client(setupClient()).callbackExecutor(callbackExecutor).build()
            .create(ApiCalls::class.java)
    }
}
