package stubs.server.push

import com.google.gson.Gson
import stubs.server.StandInServer
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the push server (push.example/service/device/fcm/), which can't be had. It registers
 * the messaging token of each device, GET {environment}/android/jeux/{version}/{deviceId}/{token},
 * and answers the registration as it holds it. The app reaches it through the setting
 * crosswords.server.push (its base URL); [running] starts one and sets it.
 */
class PushServer : StandInServer() {
    /** The registration of each device id: environment, version and token. */
    val registrations = ConcurrentHashMap<String, Map<String, String>>()

    init {
        route("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            if (exchange.requestMethod != "GET" || path.size != 6 || path[1] != "android" || path[2] != "jeux" || path.any { it.isEmpty() }) {
                404 to "unknown registration path".toByteArray()
            } else {
                val registration = mapOf("environment" to path[0], "version" to path[3], "token" to path[5])
                registrations[path[4]] = registration
                200 to Gson().toJson(registration + ("deviceId" to path[4])).toByteArray()
            }
        }
    }

    companion object {
        val running by lazy { PushServer().also { System.setProperty("crosswords.server.push", it.url) } }
    }
}
