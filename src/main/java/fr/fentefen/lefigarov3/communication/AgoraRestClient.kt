/*
 * Builds three Retrofit clients for the same AgoraApiCalls interface, one each for the connect,
 * user and prime servers, and keeps them in shared mutable fields that the workers read. Each
 * client gets its own OkHttpClient from setupClient. That client's interceptor rewrites every
 * outgoing request: it puts query parameters in sorted order, marks repeated names with "[]", and
 * adds Accept and X-Auth headers. The object is set up on first access, so the three fields are
 * filled before any caller can read them.
 */
package fr.fentefen.lefigarov3.communication

import android.util.Base64

import com.google.gson.internal.LinkedTreeMap

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.communication.AgoraApiCalls

import java.util.TreeSet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AgoraRestClient {

    /**
     * These are null only until init runs, yet callers still reach them through safe calls.
     */
    var REST_CONNECT: AgoraApiCalls? = null
    var REST_USER: AgoraApiCalls? = null
    var REST_PRIME: AgoraApiCalls? = null

    init {
        setupUserRestClient()
        setupConnectRestClient()
        setupPrimeRestClient()
    }

    private fun setupConnectRestClient() {
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("crosswords.server.connect", "https://connect.service.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(setupClient())
                .build()
        REST_CONNECT = retrofit.create(AgoraApiCalls::class.java)
    }

    private fun setupUserRestClient() {
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("crosswords.server.user", "https://user.service.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(setupClient())
                .build()
        REST_USER = retrofit.create(AgoraApiCalls::class.java)
    }

    private fun setupPrimeRestClient() {
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("crosswords.server.prime", "https://prime.service.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(setupClient())
                .build()
        REST_PRIME = retrofit.create(AgoraApiCalls::class.java)
    }

    @Suppress("SpellCheckingInspection")
    fun setupClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // At level NONE the logging interceptor passes requests through without writing anything.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        val singleThreadExecutor = Executors.newSingleThreadExecutor()
        // The dispatcher runs this client's asynchronous calls on one thread, so they execute one
        // after another; synchronous execute() calls run on the caller's thread.
        val dispatcher = Dispatcher(singleThreadExecutor)


        // Sorts query parameters by name and value; names with several values get the "[]" suffix
        val mainInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()

            val httpUrl = originalRequest.url
            val paramNames = httpUrl.queryParameterNames

            val mapList = LinkedTreeMap<String, ArrayList<String>>()
            // TreeSet walks the names in natural string order, each name's values are sorted, and
            // null values (a name with no "=") are skipped. For example, ?b=2&a=3&a=1 yields a ->
            // [1, 3] and b -> [2].
            for (name in TreeSet(paramNames)) {
                val list = ArrayList<String>()
                for (value in originalRequest.url.queryParameterValues(name)) {
                    value?.let { list.add(it) }
                }
                list.sort()
                mapList[name] = list
            }

            var httpUrlBuilder = originalRequest.url.newBuilder()

            for (paramName in mapList.keys) {
                httpUrlBuilder = httpUrlBuilder.removeAllEncodedQueryParameters(paramName)
            }
            // Continuing the example, the rebuilt query is a%5B%5D=1&a%5B%5D=3&b=2.
            for (paramName in mapList.keys) {
                // Names and values come decoded from queryParameterValues, so they are added
                // through the encoding method, which sends the suffix as "%5B%5D".
                val paramNameFinal = if (mapList[paramName]!!.size > 1) "$paramName[]" else paramName

                for (paramValue in mapList[paramName]!!) {
                    httpUrlBuilder.addQueryParameter(paramNameFinal, paramValue)
                }

            }

            val request = originalRequest.newBuilder().url(httpUrlBuilder.build()).build()

            val credentials = "AUTH_USER:AUTH_PASSWORD"
            // The header value is "Basic " plus the Base64 of the credentials string's UTF-8
            // bytes; NO_WRAP keeps a line break out of the header.
            val header = "Basic " + Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

            val requestWithAccept = request.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("X-Auth", header)
                    .build()

            chain.proceed(requestWithAccept)

        }

        return OkHttpClient.Builder()
                .connectTimeout(Commons.DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Commons.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(mainInterceptor)
                .addInterceptor(loggingInterceptor)
                .dispatcher(dispatcher)
                .build()
    }
}
