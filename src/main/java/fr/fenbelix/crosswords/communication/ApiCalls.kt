/*
 * Retrofit endpoints for push-token registration and for crossword index, history and grid JSON
 * files.
 */
package fr.fenbelix.crosswords.communication

import fr.fenbelix.crosswords.data.model.crossword.Crossword
import fr.fenbelix.crosswords.data.model.crossword.Family

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiCalls {

    /**
     * Every argument becomes a path segment.
     */
    @GET("{environment}/android/jeux/{version}/{deviceId}/{token}")
    fun registerToken(@Path("environment") environment: String, @Path("version") version: String, @Path("deviceId") deviceId: String, @Path("token") token: String): Call<Any>

    @GET("{type}/index.json")
    fun getIncomingCrosswords(@Path("type") type: String): Call<Family>

    @GET("{type}/history.json")
    fun getHistoryCrosswords(@Path("type") type: String): Call<Family>

    /**
     * For example type "a", path "b" and id 12 request "a/b/12.json".
     */
    @GET("{type}/{path}/{id}.json")
    fun getCrossword(@Path("type") type: String, @Path("path") path: String, @Path("id") id: Int): Call<Crossword>
}
