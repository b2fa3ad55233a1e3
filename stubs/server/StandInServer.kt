package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Base of the app's stand-in servers (test classpath): an HTTP server on 127.0.0.1 at a free port.
 * Each route answers a status and a body; a handler that throws answers 500 with the message.
 */
open class StandInServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun route(path: String, handle: (HttpExchange) -> Pair<Int, ByteArray>) = server.createContext(path) { exchange ->
        val (status, body) = try { handle(exchange) } catch (e: Exception) { 500 to e.toString().toByteArray() }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}
