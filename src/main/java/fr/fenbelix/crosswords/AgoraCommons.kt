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

    /** Base of the sign-in site's pages (logout, login, register, OAuth) in the login WebViews. */
    val accountsUrl: String
        get() = System.getProperty("crosswords.server.accounts", "https://connect.accounts.example/")

    /** Base of the site's pages that link a store purchase to an account. */
    val publisherUrl: String
        get() = System.getProperty("crosswords.server.publisher", "https://connect.publisher.example/")
}
