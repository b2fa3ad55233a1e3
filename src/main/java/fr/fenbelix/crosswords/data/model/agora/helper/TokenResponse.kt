/*
 * Holds an access token and an optional refresh token, read from snake_case JSON keys.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

import com.google.gson.annotations.SerializedName

class TokenResponse(
        @field:SerializedName("access_token")
        val token: String,

        @field:SerializedName("refresh_token")
        val refreshToken: String?
)
