package fr.fenbelix.crosswords

/**
 * OAuth client values sent with every token request to the Agora endpoints.
 */
object AgoraCommons {
    val client = "YOUR_AGORA_CLIENT"

    val clientId: String
        get() = "YOUR_AGORA_CLIENT_ID"

    val secretId: String
        get() = "YOUR_AGORA_CLIENT_SECRET"

    val redirectUri: String
        get() = "examplegames://oauth/"
}
