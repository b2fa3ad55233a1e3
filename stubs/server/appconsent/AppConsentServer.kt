package stubs.server.appconsent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the consent server of the AppConsent SDK (collector.consentkit.example), which
 * can't be had. Serves on 127.0.0.1, from the data files in stubs/server/data/appconsent/:
 * - POST /hello: the notice content (vendorlist.json) and the app's settings (configuration.json),
 *   with the CMP hash made from the settings;
 * - POST /save: checks the consents against the vendor list and records them;
 * - POST /ship: records the xChange data.
 * Point the SDK at it with the setting appconsent.server.collector=url.
 */
class AppConsentServer(private val data: File = File("stubs/server/data/appconsent"), port: Int = 0) {

    val saved = CopyOnWriteArrayList<JsonObject>()
    val shipped = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/hello") { reply(it) { request -> hello(request) } }
        server.createContext("/save") { reply(it) { request -> save(request) } }
        server.createContext("/ship") { reply(it) { request -> ship(request) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun file(name: String) = Json.parseToJsonElement(File(data, name).readText())

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun hello(request: JsonObject): JsonObject {
        require(request.text("app_key").isNotBlank() && request.text("uuid").isNotBlank()) { "app_key and uuid are needed" }
        val configuration = File(data, "configuration.json").readBytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(configuration).joinToString("") { "%02x".format(it) }
        return buildJsonObject {
            put("vendorList", file("vendorlist.json"))
            put("configuration", Json.parseToJsonElement(String(configuration)))
            put("cmpHash", hash)
            put("cmpHashVersion", 1)
        }
    }

    // An error code tells the SDK that the consents were not taken.
    private fun save(request: JsonObject): JsonObject {
        val consent = request["consent"]?.jsonObject
        val list = file("vendorlist.json").jsonObject
        fun ids(key: String) = list[key]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.int }.toSet()
        fun given(key: String) = (consent?.get(key) as? JsonArray).orEmpty().map { it.jsonPrimitive.int }
        val error = when {
            request.text("app_key").isBlank() || request.text("uuid").isBlank() -> "app_key and uuid are needed"
            consent == null || consent.text("tcString").isBlank() -> "no consent string"
            !ids("consentables").containsAll(given("allowedPurposeConsents") + given("allowedPurposeLiConsents")) -> "unknown purpose"
            !ids("vendors").containsAll(given("allowedVendorConsents") + given("allowedVendorLiConsents")) -> "unknown vendor"
            else -> null
        }
        if (error == null) saved += request
        return buildJsonObject {
            put("error", buildJsonObject { put("code", if (error == null) 0 else 400); put("message", error.orEmpty()) })
        }
    }

    private fun ship(request: JsonObject): JsonObject {
        require(request.text("appconsentID").isNotBlank()) { "appconsentID is needed" }
        shipped += request
        return JsonObject(emptyMap())
    }

    private fun reply(exchange: HttpExchange, handle: (JsonObject) -> JsonObject) {
        val (status, body) = try {
            require(exchange.requestMethod == "POST") { "POST only" }
            200 to handle(Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject).toString()
        } catch (e: Exception) {
            400 to buildJsonObject { put("message", e.message.orEmpty()) }.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
