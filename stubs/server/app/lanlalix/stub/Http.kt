// Part of the stand-in for the LanlaLix app's backend: requests, responses and routing.
package app.lanlalix.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

typealias Handler = (Call) -> Response

/** Thrown by handlers to answer with status and body {"error": code}. */
class ApiError(val status: Int, val code: String) : Exception(code)

class Response(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun json(o: JSONObject, status: Int = 200) =
            Response(status, o.toString().toByteArray(), "application/json; charset=utf-8")
        fun error(status: Int, code: String) = json(JSONObject().put("error", code), status)
        fun png(bytes: ByteArray) = Response(200, bytes, "image/png")
    }
}

/** A JSON object from pairs; lists and maps become JSON arrays and objects, null becomes JSON null. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in pairs) put(k, JSONObject.wrap(v) ?: JSONObject.NULL) }

fun ok(vararg pairs: Pair<String, Any?>) = Response.json(obj(*pairs))
fun ok(o: JSONObject) = Response.json(o)

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

/** One request: path parameters, query, JSON body and the signed-in account. */
class Call(private val exchange: HttpExchange, val params: Map<String, String>, val store: Store) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }

    /** The request body as sent. */
    val raw: ByteArray by lazy { exchange.requestBody.readBytes() }
    val contentType: String get() = exchange.requestHeaders.getFirst("Content-Type").orEmpty()

    val body: JSONObject by lazy {
        val text = raw.toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject()
        else try { JSONObject(text) } catch (e: Exception) { throw ApiError(400, "invalid_json") }
    }

    /** A required body field as text; 400 invalid_request when absent. */
    fun text(name: String): String =
        body.opt(name)?.takeIf { it != JSONObject.NULL }?.toString() ?: throw ApiError(400, "invalid_request")

    fun limit(default: Int = 20) = (query["limit"]?.toIntOrNull() ?: default).coerceIn(0, 200)
    fun flag(name: String) = query[name] == "true" || query[name] == "1"

    val token: String? get() = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    /** This server's own address, as the request reached it. */
    val origin: String get() = "http://" + exchange.requestHeaders.getFirst("Host")

    /** The session's account, terms accepted or not; 401 without a valid session. */
    fun signedIn(): Account = token?.let(store::sessionAccount) ?: throw ApiError(401, "unauthorized")

    /** The session's account, which must have accepted the current terms (else 428). */
    fun user(): Account = signedIn().also {
        if (!store.termsAccepted(it)) throw ApiError(428, "terms_acceptance_required")
    }

    /** A staff account (not a member) holding one of [permissions] when any are given; else 403. */
    fun staff(vararg permissions: String): Account = user().also { a ->
        if (a.role == "member" || (permissions.isNotEmpty() && permissions.none(a::can))) throw ApiError(403, "forbidden")
    }

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

/** Maps method + path pattern ("/api/photos/{id}") to handlers; the first registered match wins. */
class Router {
    private class Route(val method: String, val parts: List<String>, val handler: Handler)
    private val routes = mutableListOf<Route>()

    fun get(pattern: String, h: Handler) = add("GET", pattern, h)
    fun post(pattern: String, h: Handler) = add("POST", pattern, h)
    fun put(pattern: String, h: Handler) = add("PUT", pattern, h)
    fun delete(pattern: String, h: Handler) = add("DELETE", pattern, h)
    private fun add(method: String, pattern: String, h: Handler) { routes += Route(method, pattern.trim('/').split('/'), h) }

    /** The handler and path parameters for a request; 404 for an unknown path, 405 for a known path. */
    fun find(method: String, path: String): Pair<Handler, Map<String, String>> {
        val parts = path.trim('/').split('/')
        var pathKnown = false
        for (route in routes) {
            val params = match(route.parts, parts) ?: continue
            if (route.method == method) return route.handler to params
            pathKnown = true
        }
        throw if (pathKnown) ApiError(405, "method_not_allowed") else ApiError(404, "not_found")
    }

    private fun match(pattern: List<String>, parts: List<String>): Map<String, String>? {
        if (pattern.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((p, part) in pattern.zip(parts)) when {
            p.startsWith("{") && p.endsWith("}") -> params[p.substring(1, p.length - 1)] = part
            p != part -> return null
        }
        return params
    }
}
