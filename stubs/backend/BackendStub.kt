// Stand-in for the app's backend, which can't be had here. One in-process HTTPS server on
// 127.0.0.1:443 serves the four names the app calls (stubs/hosts points them here; the certificate
// in stubs/backend.p12 covers them) from one store of numbers, written from the app's calls.
// Every answer comes from the stored state. Tests and runs set state through this object's calls.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    class Entry(val type: String, val name: String)

    /** number -> stored type and name; the whitelist and the block list alike. */
    val numbers = ConcurrentHashMap<String, Entry>()
    /** "number action" for each /log_call. */
    val callLog = CopyOnWriteArrayList<String>()
    /** The bodies that /log_upload received. */
    val uploads = CopyOnWriteArrayList<String>()
    /** The query parameters of each /heartbeat. */
    val heartbeats = CopyOnWriteArrayList<Map<String, String>>()
    /** The flags and counts that /heartbeat answers with; an ACK removes its flag. */
    val heartbeatReply = ConcurrentHashMap<String, Any>()
    /** Paths that answer 503, to stand for a failing server. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/backend.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** Empties the store, the records and the heartbeat reply. */
    fun reset() {
        numbers.clear()
        heartbeatReply.clear()
        callLog.clear()
        uploads.clear()
        heartbeats.clear()
        failing.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // The ping is a plain reachability check and carries no token.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        if (path != "/ping" && token.isNullOrEmpty()) return reply(exchange, 401, "unauthorized")
        if (path in failing) return reply(exchange, 503, "unavailable")
        val number = query["number"].orEmpty()
        when (path) {
            "/check" -> reply(exchange, 200, numbers[number]?.type ?: "Unknown")
            "/number_status" -> reply(exchange, 200, numbers[number]
                ?.let { JSONObject().put("exists", true).put("type", it.type) }
                ?: JSONObject().put("exists", false))
            "/add" -> {
                numbers[number] = Entry(query["type"].orEmpty(), numbers[number]?.name.orEmpty())
                reply(exchange, 200, JSONObject().put("number", number).put("type", query["type"]))
            }
            "/add_bulk" -> {
                val list = JSONObject(body).getJSONArray("numbers")
                for (i in 0 until list.length()) {
                    val contact = list.getJSONObject(i)
                    numbers[contact.getString("number")] = Entry("W", contact.optString("name"))
                }
                reply(exchange, 200, JSONObject().put("added", list.length()))
            }
            "/get_all" -> reply(exchange, 200, JSONArray(numbers.map { (n, e) ->
                JSONObject().put("number", n).put("name", e.name).put("type", e.type).put("auth", "A").put("expires", "")
            }))
            "/log_call" -> {
                callLog += "$number ${query["action"]}"
                reply(exchange, 200, "ok")
            }
            "/log_upload" -> {
                uploads += body
                reply(exchange, 200, "ok")
            }
            "/heartbeat" -> {
                heartbeats += query
                reply(exchange, 200, JSONObject(heartbeatReply.toMap()))
            }
            "/heartbeat/ack" -> {
                heartbeatReply.remove(query["flag"])
                reply(exchange, 200, "ok")
            }
            "/ping" -> reply(exchange, 200, "pong")
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
