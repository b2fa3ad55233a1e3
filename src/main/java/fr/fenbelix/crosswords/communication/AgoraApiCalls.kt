/*
 * Retrofit endpoints of the account server: OAuth token requests for each grant type, reading the
 * signed-in user and sending store purchases for validation or subscription. Token calls pass the
 * client id and secret on each request.
 */
package fr.fenbelix.crosswords.communication

import ffr.fenbelix.crosswords.data.model.agora.helper.UserMeResponse

import fr.fenbelix.crosswords.data.model.agora.helper.PlayValidationResponse
import fr.fenbelix.crosswords.data.model.agora.helper.TokenResponse

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AgoraApiCalls {
    
    /**
     * Client-credentials token sent as a GET with credentials in the query string, unlike the
     * form-encoded POSTs below.
     */
    @GET("oauth/v2/token?grant_type=client_credentials")
    fun getCreateAccountToken(@Query("client_id") clientId: String, @Query("client_secret") secretId: String): Call<TokenResponse>

    @FormUrlEncoded
    @POST("oauth/v2/token")
    fun getLoginToken(@Field("username") username: String, @Field("password") password: String, @Field("client_id") clientId: String, @Field("client_secret") secretId: String, @Field("grant_type") grantType: String = "password"): Call<TokenResponse>

    @FormUrlEncoded
    @POST("oauth/v2/token")
    fun getLoginTokenFromCode(@Field("code") code: String, @Field("client_id") clientId: String, @Field("client_secret") secretId: String, @Field("grant_type") grantType: String, @Field("redirect_uri") redirectUri: String): Call<TokenResponse>

    @FormUrlEncoded
    @POST("oauth/v2/token")
    fun refreshToken(@Field("refresh_token") refreshToken: String, @Field("client_id") clientId: String, @Field("client_secret") secretId: String, @Field("grant_type") grantType: String = "refresh_token"): Call<TokenResponse>

    @GET("v2/users/me")
    fun getAccountInfo(@Header("Authorization") bearerToken: String): Call<UserMeResponse>

    @POST("play/validation")
    fun playValidation(@Header("Authorization") bearerToken: String, @Body body: RequestBody): Call<PlayValidationResponse>

    @POST("play/subscription")
    fun sendPurchaseToken(@Header("Authorization") bearerToken: String, @Body body: RequestBody): Call<UserMeResponse>

}
