package app.lanlalix.android

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A request the server refused; reason is the "error" code of its body, or "" without one.
 */
class ApiFailure(val status: Int, val reason: String) : IOException("$status $reason")

/**
 * The app's server at BuildConfig.SERVER_URL. The client sends the stored session token with
 * every request to that server, so Coil images and downloads made through [http] are signed in
 * too; other hosts never see the token.
 */
class Api(private val vault: SessionVault) {
    private val base = BuildConfig.SERVER_URL.trimEnd('/')
    private val host = base.toHttpUrl().host

    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val token = vault.read()
            chain.proceed(
                if (token != null && request.url.host == host) {
                    request.newBuilder().header("Authorization", "Bearer $token").build()
                } else request,
            )
        }
        .build()

    /** Paths starting with "/" are on the server; absolute URLs pass through unchanged. */
    fun url(path: String?): String = when {
        path.isNullOrBlank() -> ""
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> base + (if (path.startsWith("/")) path else "/$path")
    }

    /** Runs on the IO dispatcher; an empty body reads as an empty object. */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        multipart: RequestBody? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val content = multipart ?: body?.toString()?.toRequestBody("application/json".toMediaType())
            ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody() else null
        http.newCall(Request.Builder().url(url(path)).method(method, content).build()).execute().use { response ->
            val text = response.body.string()
            val value = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) throw ApiFailure(response.code, value.str("error"))
            value
        }
    }
}
