package stubs.server.account

import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import stubs.server.StandInServer
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the sign-in service and the account servers, which can't be had. One server on
 * 127.0.0.1 plays them all:
 * - the sign-in site's pages: logout (back to the site root), login, register, extension/app (the
 *   account made for a store purchase not yet linked to an account, or the sign-in of the account
 *   that it is linked to) and oauth/v2/auth, which hands the signed-in account a code;
 * - the connect host: oauth/v2/token, with the code, refresh and client-credentials grants;
 * - the user host: v2/users/me, the account of a bearer token and its offers;
 * - the prime host: play/validation (a store purchase checked, for a transaction id) and
 *   play/subscription (a store purchase linked to the bearer's account). A purchase passes the check
 *   only if the billing stand-in (com.android.billingclient.api) sold its token for its product.
 * The app's client, its X-Auth credentials, the accounts known at start and the offer that each
 * product gives are read from stubs/server/data/account/service.json. Access tokens last an hour of
 * the server's clock. [running] points the app's settings crosswords.server.connect, .user, .prime,
 * .accounts and .publisher at one server.
 */
class AccountServer(data: File = File("stubs/server/data/account/service.json")) : StandInServer() {
    class Account(val id: String, val legacyId: Int, val username: String, val email: String, val password: String,
                  val firstName: String?, val lastName: String?, val offers: MutableSet<String> = mutableSetOf()) {
        /** Whether a sign-in form holds this account's username and password. */
        fun signedInBy(form: Map<String, String>) = username == form["username"] && password == form["password"]
    }
    private class Grant(val account: Account?, val expires: Instant)
    private class Sale(val token: String, val product: String)

    private val gson = Gson()
    private val service = JsonParser.parseString(data.readText()).asJsonObject
    private val client = service.getAsJsonObject("client")
    private val offersOfProducts = service.getAsJsonObject("offers_of_products")
    val accounts = CopyOnWriteArrayList<Account>()
    /** The store purchases linked to an account, by purchase token. */
    val linked = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, Pair<Account, String>>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Account>()
    private val sales = ConcurrentHashMap<String, Sale>()
    private var clock = Duration.ZERO

    init {
        for (known in service.getAsJsonArray("accounts")) with(known.asJsonObject) {
            addAccount(get("username").asString, get("email").asString, get("password").asString, get("first_name")?.asString, get("last_name")?.asString)
                .offers.addAll(getAsJsonArray("offers").map { it.asString })
        }
        route("/logout") { ex ->
            session(ex)?.let { sessions.remove(it) }
            ex.responseHeaders.add("Set-Cookie", "session=; Max-Age=0; Path=/")
            redirect(ex, url)
        }
        route("/login") { ex -> page(ex, "Log in", "username", "password") { f -> accounts.find { it.signedInBy(f) } } }
        route("/register") { ex -> page(ex, "Create an account", "username", "email", "password") { f -> newAccount(f) } }
        route("/extension/app") { ex ->
            val sale = sales[query(ex)["trans_id"].orEmpty()] ?: return@route 404 to "Unknown transaction".toByteArray()
            val owner = linked[sale.token]
            if (owner != null) page(ex, "Log in to the account of your subscription", "username", "password") { f -> owner.takeIf { it.signedInBy(f) } }
            else page(ex, "Create the account of your subscription", "username", "email", "password") { f -> newAccount(f)?.also { link(sale, it) } }
        }
        route("/oauth/v2/auth") { ex -> auth(ex) }
        rest("/oauth/v2/token") { ex -> token(ex) }
        rest("/v2/users/me") { ex -> bearer(ex)?.account?.let { json(200, user(it)) } ?: error(401, "invalid_token") }
        rest("/play/validation") { ex ->
            val sale = purchase(ex)
            when {
                bearer(ex) == null -> error(401, "invalid_token")
                sale == null -> error(400, "invalid_purchase")
                else -> json(200, mapOf("id" to UUID.randomUUID().toString().also { sales[it] = sale }))
            }
        }
        rest("/play/subscription") { ex ->
            val account = bearer(ex)?.account
            val sale = purchase(ex)
            when {
                account == null -> error(401, "invalid_token")
                sale == null -> error(400, "invalid_purchase")
                linked[sale.token].let { it != null && it != account } -> error(409, "purchase_linked_to_another_account")
                else -> json(200, user(account.also { link(sale, it) }))
            }
        }
    }

    /** Moves the server's clock on, so that the tokens issued before may expire. */
    fun advanceClock(by: Duration) { clock += by }

    private fun now() = Instant.now() + clock

    private fun rest(path: String, handle: (HttpExchange) -> Pair<Int, ByteArray>) = route(path) { ex ->
        val credentials = "Basic " + Base64.getEncoder().encodeToString(service["x_auth"].asString.toByteArray())
        if (ex.requestHeaders.getFirst("X-Auth") == credentials) handle(ex) else error(403, "invalid_credentials")
    }

    /** A page with a form: shown until the form sent signs an account in, then back to the app's redirect_uri. */
    private fun page(ex: HttpExchange, title: String, vararg fields: String, signIn: (Map<String, String>) -> Account?): Pair<Int, ByteArray> {
        val query = query(ex)
        if (query["client"] != client["name"].asString || query["redirect_uri"] == null) return 400 to "Unknown client".toByteArray()
        val account = if (ex.requestMethod == "POST") signIn(decode(ex.requestBody.readBytes().decodeToString())) else null
        if (account == null) {
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            val inputs = fields.joinToString("") { "<p>$it <input name=\"$it\" type=\"${if (it == "password") "password" else "text"}\"></p>" }
            return 200 to "<html><body><h1>$title</h1><form method=\"post\">$inputs<button type=\"submit\">OK</button></form></body></html>".toByteArray()
        }
        val session = UUID.randomUUID().toString()
        sessions[session] = account
        ex.responseHeaders.add("Set-Cookie", "session=$session; Path=/")
        return redirect(ex, query.getValue("redirect_uri"))
    }

    private fun auth(ex: HttpExchange): Pair<Int, ByteArray> {
        val query = query(ex)
        val redirectUri = query["redirect_uri"]
        if (query["client_id"] != client["id"].asString || query["response_type"] != "code" || redirectUri == null) return 400 to "Unknown client".toByteArray()
        val account = session(ex)?.let { sessions[it] } ?: return 401 to "Not signed in".toByteArray()
        val code = UUID.randomUUID().toString()
        codes[code] = account to redirectUri
        return redirect(ex, "$redirectUri?code=$code&state=" + URLEncoder.encode(query["state"].orEmpty(), "UTF-8"))
    }

    private fun token(ex: HttpExchange): Pair<Int, ByteArray> {
        val params = query(ex) + decode(ex.requestBody.readBytes().decodeToString())
        if (params["client_id"] != client["id"].asString || params["client_secret"] != client["secret"].asString) return error(401, "invalid_client")
        val account = when (params["grant_type"]) {
            "client_credentials" -> return tokens(null)
            "authorization_code" -> codes.remove(params["code"].orEmpty())?.takeIf { it.second == params["redirect_uri"] }?.first
            "refresh_token" -> refreshTokens.remove(params["refresh_token"].orEmpty())
            else -> return error(400, "unsupported_grant_type")
        }
        return if (account == null) error(400, "invalid_grant") else tokens(account)
    }

    /** An access token, and for an account a refresh token as well. */
    private fun tokens(account: Account?): Pair<Int, ByteArray> {
        val access = UUID.randomUUID().toString()
        accessTokens[access] = Grant(account, now() + Duration.ofHours(1))
        val refresh = account?.let { UUID.randomUUID().toString().also { token -> refreshTokens[token] = it } }
        return json(200, mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to 3600))
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        ?.let { accessTokens[it] }?.takeIf { it.expires.isAfter(now()) }

    private fun purchase(ex: HttpExchange): Sale? {
        val body = JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject
        val token = body["token"]?.asString.orEmpty()
        val product = body["product_id"]?.asString.orEmpty()
        return if (offersOfProducts.has(product) && BillingClient.productSold(token) == product) Sale(token, product) else null
    }

    private fun link(sale: Sale, account: Account) {
        linked[sale.token] = account
        account.offers.add(offersOfProducts[sale.product].asString)
    }

    private fun newAccount(form: Map<String, String>): Account? {
        val (username, email, password) = listOf("username", "email", "password").map { form[it].orEmpty().trim() }
        if (username.isEmpty() || !email.contains('@') || password.isEmpty() || accounts.any { it.username == username || it.email == email }) return null
        return addAccount(username, email, password, null, null)
    }

    @Synchronized
    private fun addAccount(username: String, email: String, password: String, firstName: String?, lastName: String?) =
        Account("u${accounts.size + 1}", 1000 + accounts.size + 1, username, email, password, firstName, lastName).also { accounts.add(it) }

    private fun user(account: Account) = mapOf(
        "user" to mapOf("id" to account.id, "legacy_id" to account.legacyId, "email" to account.email, "username" to account.username,
            "first_name" to account.firstName, "last_name" to account.lastName, "is_premium" to account.offers.any { it.startsWith("premium") }),
        "offers" to account.offers.map { mapOf("slug" to it) })

    private fun session(ex: HttpExchange) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.find { it.startsWith("session=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    private fun query(ex: HttpExchange) = decode(ex.requestURI.rawQuery)

    private fun decode(text: String?) = text.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun redirect(ex: HttpExchange, location: String): Pair<Int, ByteArray> {
        ex.responseHeaders.add("Location", location)
        return 302 to ByteArray(0)
    }

    private fun json(status: Int, body: Any) = status to gson.toJson(body).toByteArray()

    private fun error(status: Int, id: String) = json(status, mapOf("error_id" to id, "message" to id.replace('_', ' ')))

    companion object {
        /** One server for the run, which the app's settings point at: its REST clients keep the address they first read. */
        val running: AccountServer by lazy {
            AccountServer().also { server ->
                for (key in listOf("connect", "user", "prime", "accounts", "publisher")) System.setProperty("crosswords.server.$key", server.url)
            }
        }
    }
}
