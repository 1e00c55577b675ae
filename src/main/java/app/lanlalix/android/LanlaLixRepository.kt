/*
 * Wraps the server's account, sign-in, content and media endpoints, and keeps local state in step
 * with each server outcome. Sign-in calls store the returned token in the session vault and then
 * load the account with me(), which activates that account's drafts. Deleting an account, logging
 * out or expiring the session wipes the vault, editor media state, caches and drafts. Binding and
 * Apple link confirmations prepare a draft transfer before the server call and cancel it on a 4xx
 * rejection. Spot names are kept in a small, time-limited in-memory cache.
 */
package app.lanlalix.android

import android.content.Context
import android.os.SystemClock
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import coil3.SingletonImageLoader
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * When no Api is passed in, one is built on this repository's own session vault.
 */
class LanlaLixRepository(
    private val context: Context,
    apiOverride: Api? = null,
) {
    /**
     * Maps a spot id to the elapsedRealtime millisecond it was fetched and its name. Entries
     * 300000 ms (five minutes) old or more are ignored and fetched again.
     */
    private val spotLabels = ConcurrentHashMap<String, Pair<Long, String>>()
    // 限制同时进行的地点名称查询数量。
    private val labelLimit = Semaphore(4)
    private val vault = SessionVault(context)
    val api = apiOverride ?: Api(vault)
    val drafts = DraftStore(context)

    /**
     * Checks the cache first without a permit, then checks again under a permit, because another
     * caller may have stored the name while this one waited. Only then does it fetch the spot. For
     * example, a name stored at 1_000_000 ms is served until 1_299_999 and fetched again at
     * 1_300_000.
     */
    suspend fun spotTitle(id: String) = spotLabels[id]?.takeIf {
        SystemClock.elapsedRealtime() - it.first < 300_000
    }?.second ?: labelLimit.withPermit {
        spotLabels[id]?.takeIf {
            SystemClock.elapsedRealtime() - it.first < 300_000
        }?.second ?: spot(id).str("name").also {
            // Nothing is evicted one entry at a time; the whole map is dropped once it holds 128
            // names, and the new name starts a fresh map.
            if (spotLabels.size >= 128) spotLabels.clear()
            spotLabels[id] = SystemClock.elapsedRealtime() to it
        }
    }
    /**
     * Only checks that a token is stored locally. The server is not asked whether it is still
     * valid.
     */
    fun hasSession() = vault.read() != null
    suspend fun me(): JSONObject {
        val value = api.request("/api/me")
        // Binds the draft store to whichever account id the server reports for the current token.
        drafts.activate(value.getString("id"))
        return value
    }

    suspend fun connections() =
        api.request("/api/account/connections")

    suspend fun beginAppleAction(challenge: String, identity: String, purpose: String) =
        api.request("/api/account/apple-actions", "POST", JSONObject().put("challenge_id", challenge).put("identity_token", identity).put("purpose", purpose))

    /**
     * A purpose of "link" replaces the session with the linked account. Any other purpose uses the
     * confirmation proof to delete the account.
     */
    suspend fun confirmAppleAction(id: String, target: String, purpose: String): JSONObject {
        if (purpose == "link") {
            withContext(Dispatchers.IO) { drafts.prepareTransfer(target) }
        }
        val proof = try {
            api.request(
                "/api/account/apple-actions/${segment(id)}/confirm",
                "POST",
                JSONObject().put("confirm", true),
            )
        } catch (error: ApiFailure) {
            // As for a binding, a 4xx rejection of a link cancels the prepared transfer.
            if (purpose == "link" && error.status in 400..499) withContext(Dispatchers.IO) { drafts.cancelTransfer() }
            // Other failures leave the prepared transfer in place and propagate unchanged.
            throw error
        }
        if (purpose == "link") {
            withContext(Dispatchers.IO) {
                vault.write(proof.getString("token"))
            }
            clearCache()
            return me()
        }
        // Local data is wiped only after this DELETE succeeds; if it throws, the vault and drafts
        // stay untouched.
        api.request(
            "/api/account",
            "DELETE",
            JSONObject().put("proof", proof.getString("proof")),
        )
        withContext(Dispatchers.IO) {
            vault.clear()
            EditorMediaState.clear(context)
            clearCache()
            drafts.clear()
        }
        // A failure to clear stored credentials is ignored, because the account is already deleted
        // by this point.
        try {
            CredentialManager.create(context).clearCredentialState(
                ClearCredentialStateRequest(),
            )
        } catch (_: ClearCredentialException) {
        }
        return JSONObject().put("deleted", true)
    }

    suspend fun loginMethods() =
        api.request("/api/account/login-methods")
    /**
     * When the token will belong to another account, drafts move to that target. When the account
     * stays the same but a retired id is given, drafts move from the retired account instead. A
     * blank id or the text "null" counts as no retired account.
     */
    suspend fun confirmIdentityBinding(id: String, target: String, retired: String): JSONObject {
        if (target != drafts.activeAccountId) {
            withContext(Dispatchers.IO) { drafts.prepareTransfer(target) }
        } else if (retired.isNotBlank() && retired != "null") {
            withContext(Dispatchers.IO) { drafts.prepareTransferFrom(retired, target) }
        }
        val proof = try {
            api.request(
                "/api/account/bindings/${segment(id)}/confirm",
                "POST",
                json("confirm" to true),
            )
        } catch (error: ApiFailure) {
            // Only a 4xx rejection cancels the transfer; any other ApiFailure leaves it prepared.
            if (error.status in 400..499) {
                withContext(Dispatchers.IO) { drafts.cancelTransfer() }
            }
            throw error
        }
        // The new token replaces the old one, and caches are cleared before me() reactivates
        // drafts for the bound account.
        withContext(Dispatchers.IO) { vault.write(proof.getString("token")) }
        clearCache()
        return me()
    }

    suspend fun authMethods() =
        api.request("/api/auth/methods")
    suspend fun challenge() =
        api.request("/api/auth/challenge", "POST")
    suspend fun googleLogin(challenge: String, token: String) =
        login(
            "/api/auth/google",
            JSONObject()
                .put("challenge_id", challenge)
                .put("identity_token", token),
        )

    suspend fun emailLogin(email: String, password: String) =
        login(
            "/api/auth/email/login",
            JSONObject().put("email", email).put("password", password),
        )

    /**
     * With org.json, putting a null registrationId removes the key, so the field is left out of
     * the body.
     */
    suspend fun verifyEmail(email: String, code: String, registrationId: String?) =
        login(
            "/api/auth/email/verify",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("registration_id", registrationId),
        )

    /**
     * No token is stored here; the session starts only when verifyEmail succeeds through login().
     */
    suspend fun register(email: String, password: String) =
        api.request(
            "/api/auth/email/register",
            "POST",
            JSONObject().put("email", email).put("password", password),
        )

    suspend fun resetRequest(email: String) =
        api.request(
            "/api/auth/email/reset-request",
            "POST",
            JSONObject().put("email", email),
        )

    suspend fun reset(email: String, code: String, password: String) =
        api.request(
            "/api/auth/email/reset",
            "POST",
            JSONObject().put("email", email).put("code", code).put("password", password),
        )
    /**
     * Shared by every sign-in that returns a token. The token is saved before me() runs, and me()
     * then returns the account JSON.
     */
    private suspend fun login(path: String, body: JSONObject): JSONObject {
        val value = api.request(path, "POST", body)
        withContext(Dispatchers.IO) { vault.write(value.getString("token")) }
        return me()
    }

    /**
     * The finally block wipes local state even when the server call fails, and the error still
     * propagates afterwards. Drafts are deactivated rather than cleared, so they remain on the
     * device.
     */
    suspend fun logout() {
        try {
            api.request("/api/session", "DELETE")
        } finally {
            withContext(Dispatchers.IO) {
                vault.clear()
                EditorMediaState.clear(context)
                clearCache()
                drafts.deactivate()
            }
            try {
                CredentialManager.create(context).clearCredentialState(
                    ClearCredentialStateRequest(),
                )
            } catch (_: ClearCredentialException) {
            }
        }
    }

    /**
     * Asks the server for a deletion proof from a Google identity token, then spends that proof to
     * delete the account.
     */
    suspend fun deleteGoogleAccount(challenge: String, identity: String) {
        val proof = api.request(
            "/api/auth/google/proof",
            "POST",
            JSONObject()
                .put("challenge_id", challenge)
                .put("identity_token", identity)
                .put("purpose", "delete"),
        )
        api.request(
            "/api/account",
            "DELETE",
            JSONObject().put("proof", proof.getString("proof")),
        )
        withContext(Dispatchers.IO) {
            vault.clear()
            EditorMediaState.clear(context)
            clearCache()
            drafts.clear()
        }
        try {
            CredentialManager.create(context).clearCredentialState(
                ClearCredentialStateRequest(),
            )
        } catch (_: ClearCredentialException) {
        }
    }

    /**
     * Same proof-then-delete sequence, using the password as evidence. Stored credential state is
     * not cleared here.
     */
    suspend fun deleteEmailAccount(password: String) {
        val proof = api.request(
            "/api/auth/email/proof",
            "POST",
            json("password" to password, "purpose" to "delete"),
        )
        api.request(
            "/api/account",
            "DELETE",
            json("proof" to proof.getString("proof")),
        )
        withContext(Dispatchers.IO) {
            vault.clear()
            EditorMediaState.clear(context)
            clearCache()
            drafts.clear()
        }
    }

    /**
     * Performs logout's local cleanup without calling the server.
     */
    suspend fun expireSession() = withContext(Dispatchers.IO) {
        vault.clear()
        EditorMediaState.clear(context)
        clearCache()
        drafts.deactivate()
    }

    /**
     * Drops spot names, PositionAddress data, Coil's memory and disk caches, and the
     * conditions-cache directory under filesDir.
     */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        spotLabels.clear()
        PositionAddress.clear()
        SingletonImageLoader.get(context).memoryCache?.clear()
        SingletonImageLoader.get(context).diskCache?.clear()
        File(context.filesDir, "conditions-cache").deleteRecursively()
    }

    /**
     * Adds up the byte length of every regular file under both directories. A directory that does
     * not exist adds 0.
     */
    suspend fun cacheSize() = withContext(Dispatchers.IO) {
        listOf("media-cache", "conditions-cache").sumOf { directory ->
            File(context.filesDir, directory).walkTopDown()
                .filter(File::isFile)
                .sumOf(File::length)
        }
    }

    /**
     * own takes precedence over userId. For example, kind "photo" with all defaults requests
     * /api/public/content?kind=photo&section=notes&sort=newest&limit=20&q=&city=, because empty q
     * and city are still sent.
     */
    suspend fun page(
        kind: String,
        section: String = "notes",
        query: String = "",
        cursor: String? = null,
        sort: String = "newest",
        userId: String? = null,
        own: Boolean = false,
        city: String = "",
    ): JSONObject {
        val path = when {
            own -> "/api/my/content"
            userId != null -> "/api/public/users/${segment(userId)}/content"
            else -> "/api/public/content"
        }
        // api.url supplies an absolute URL so OkHttp can parse it and encode the query. Only the
        // encoded path and query are passed back to request.
        val url = api.url(path).toHttpUrl().newBuilder()
            .addQueryParameter("kind", kind)
            .addQueryParameter("section", section)
            .addQueryParameter("sort", sort)
            .addQueryParameter("limit", "20")
            .addQueryParameter("q", query)
            .addQueryParameter("city", city)
        // The cursor is left out on the first page.
        if (cursor != null) url.addQueryParameter("cursor", cursor)
        return api.request("${url.build().encodedPath}?${url.build().encodedQuery}")
    }

    /**
     * Returns works for one spot, six per page, ordered by most liked.
     */
    suspend fun works(spot: String, cursor: String? = null): JSONObject {
        val url = api.url("/api/public/spots/${segment(spot)}/works").toHttpUrl().newBuilder()
            .addQueryParameter("limit", "6")
            .addQueryParameter("sort", "mostLiked")
        if (cursor != null) url.addQueryParameter("cursor", cursor)
        return api.request("${url.build().encodedPath}?${url.build().encodedQuery}")
    }

    suspend fun spot(id: String) =
        api.request("/api/spots/${segment(id)}")
    suspend fun profile(id: String) =
        api.request("/api/public/users/${segment(id)}")
    suspend fun profileReview(): JSONObject =
        api.request("/api/my/profile-review")
    suspend fun submitProfile(body: JSONObject): JSONObject =
        api.request("/api/me/profile", "PUT", body)

    suspend fun legal() =
        api.request("/api/legal")
    suspend fun legalStatus() =
        api.request("/api/my/legal")
    suspend fun acceptTerms(version: String) =
        api.request("/api/my/legal", "POST", JSONObject().put("version", version))

    /**
     * Any kind other than "photo" is sent to the spots endpoint.
     */
    suspend fun like(kind: String, id: String, liked: Boolean) =
        api.request(
            "/api/${if (kind == "photo") "photos" else "spots"}/${segment(id)}/like",
            "PUT",
            JSONObject().put("liked", liked),
        )

    /**
     * kind goes into the path without encoding; only the id passes through segment.
     */
    suspend fun save(kind: String, id: String, saved: Boolean) =
        api.request(
            "/api/my/favorites/$kind/${segment(id)}",
            "PUT",
            JSONObject().put("saved", saved),
        )
    /**
     * Works that are pending, withdrawn or rejected are served from /api/photos paths; all others
     * come from /media. The asset is the given one or else the work's first asset. For example, id
     * "a b", approval "approved", no assets and version 3 give /media/a%20b?v=3&r= before api.url.
     */
    fun image(work: JSONObject, asset: JSONObject? = null): String {
        val id = segment(work.getString("id"))
        val selected = asset ?: work.objects("assets").firstOrNull()
        val privateWork = work.str("approval") in listOf(
            "pending",
            "withdrawn",
            "rejected",
        )
        val path = selected?.let {
            if (privateWork) {
                "/api/photos/$id/assets/${segment(it.getString("id"))}"
            } else {
                "/media/$id/assets/${segment(it.getString("id"))}"
            }
        } ?: if (privateWork) {
            "/api/photos/$id/display"
        } else {
            "/media/$id"
        }
        return api.url(
            "$path?v=${work.optInt("version")}&r=${selected?.str("revision").orEmpty()}",
        )
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+". Replacing "+" with %20 makes the
     * value fit a path segment. A literal "+" is already %2B, so it is unaffected; for example, "a
     * b+c" becomes "a%20b%2Bc".
     */
    fun segment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
