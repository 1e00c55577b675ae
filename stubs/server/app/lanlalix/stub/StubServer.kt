// Part of the stand-in for the LanlaLix app's backend: the HTTP server (JDK com.sun.net.httpserver).
package app.lanlalix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Serves the app's API from memory. Each instance loads fresh data from the seed file
 * (system property lanlalix.seed, default stubs/server/seed.json).
 */
class StubServer(
    val port: Int,
    seedFile: File = File(System.getProperty("lanlalix.seed", "stubs/server/seed.json")),
) {
    val store = Store(JSONObject(seedFile.readText()))
    private val router = Router().also { authEndpoints(it, store); contentEndpoints(it, store); profileEndpoints(it, store); publishEndpoints(it, store); moderationEndpoints(it, store); photoEndpoints(it, store); spotEndpoints(it, store); contributionEndpoints(it, store); locationIssueEndpoints(it, store); exploreEndpoints(it, store); accountEndpoints(it, store) }
    /** Every request answered, as "METHOD /path?query", for tests. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Binds the port at once and starts answering. */
    fun start() {
        val threads = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            createContext("/", ::handle)
            executor = threads
            start()
        }
        pool = threads
    }

    /** Releases the port at once. */
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** The last code emailed (registration or password reset) to this address, for tests. */
    fun lastEmailCode(email: String): String? = synchronized(store) { store.lastEmailCodes[email.trim().lowercase()] }

    private fun handle(exchange: HttpExchange) {
        // Logged before it is handled, so a test that sees its effect also finds it here.
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        val response = try {
            val (handler, params) = router.find(exchange.requestMethod, exchange.requestURI.path)
            synchronized(store) { handler(Call(exchange, params, store)) }
        } catch (e: ApiError) {
            Response.error(e.status, e.code)
        } catch (e: Exception) {
            e.printStackTrace()
            Response.error(500, "internal_error")
        }
        println("[stub] ${exchange.requestMethod} ${exchange.requestURI} -> ${response.status}")
        exchange.responseHeaders.set("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}

/** Runs the server on the port of system property lanlalix.server (default http://localhost:8787) until killed. */
fun main() {
    val url = System.getProperty("lanlalix.server", "http://localhost:8787")
    StubServer(URI(url).port.takeIf { it > 0 } ?: 80).start()
    println("LanlaLix stub server on $url")
    Thread.currentThread().join()
}
