// Part of the stand-in for the LanlaLix app's backend: sign-in, registration, sessions and terms.
package app.lanlalix.stub

import java.util.Base64
import org.json.JSONObject

const val DEFAULT_GOOGLE_CLIENT_ID = "lanlalix-local.apps.googleusercontent.com"
private const val CODE_INVALID = "email_code_invalid_or_expired"

fun authEndpoints(r: Router, s: Store) {
    r.get("/api/auth/methods") { ok(s.methods) }

    r.post("/api/auth/challenge") { s.newChallenge().let { ok("id" to it.id, "nonce" to it.nonce) } }

    r.post("/api/auth/google") { c ->
        val challenge = s.takeChallenge(c.text("challenge_id")) ?: throw ApiError(400, "challenge_expired")
        val claims = googleClaims(c.text("identity_token"), challenge.nonce, s.clock())
            ?: throw ApiError(401, "invalid_identity_token")
        val sub = claims.getString("sub")
        val email = claims.getString("email")
        // A new Google email signs up: a member whose profile and terms are still to come.
        val account = s.accounts.values.firstOrNull { it.googleSub == sub }
            ?: s.accounts.values.firstOrNull { it.googleEmail.equals(email, true) || it.email.equals(email, true) }
            ?: s.createMember(email, null, "google", claims.optString("name"))
        account.googleSub = sub
        account.googleEmail = email
        ok("token" to s.openSession(account))
    }

    r.post("/api/auth/email/login") { c ->
        val a = s.accountByEmail(c.text("email"))
        if (a?.password == null || a.password != c.text("password")) throw ApiError(401, "invalid_credentials")
        ok("token" to s.openSession(a))
    }

    r.post("/api/auth/email/register") { c ->
        val email = c.text("email").trim()
        val password = c.text("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "email_invalid")
        if (!passwordAllowed(password)) throw ApiError(400, "password_invalid")
        if (s.accountByEmail(email) != null) throw ApiError(409, "email_taken")
        ok("registration_id" to s.startRegistration(email, password))
    }

    r.post("/api/auth/email/verify") { c ->
        val reg = s.takeRegistration(c.body.optString("registration_id"), c.text("email"), c.text("code"))
            ?: throw ApiError(400, CODE_INVALID)
        if (s.accountByEmail(reg.email) != null) throw ApiError(409, "email_taken")
        ok("token" to s.openSession(s.createMember(reg.email, reg.password, "email")))
    }

    r.post("/api/auth/email/reset-request") { c ->
        s.accountByEmail(c.text("email"))?.let(s::startReset) // the same answer whether or not it exists
        ok()
    }

    r.post("/api/auth/email/reset") { c ->
        val email = c.text("email")
        val a = s.accountByEmail(email)
        if (a == null || !s.resetCodeValid(email, c.text("code"))) throw ApiError(400, CODE_INVALID)
        val password = c.text("password")
        if (!passwordAllowed(password)) throw ApiError(400, "password_invalid")
        s.useResetCode(email)
        a.password = password
        s.endSessionsOf(a) // a new password signs the account out everywhere
        ok()
    }

    r.get("/api/me") { c -> ok(c.user().toJson()) }

    r.delete("/api/session") { c -> c.signedIn(); s.endSession(c.token!!); ok() }

    r.get("/api/legal") { ok("version" to s.termsVersion, "languages" to s.terms.getJSONObject("languages")) }

    r.get("/api/my/legal") { c ->
        val a = c.signedIn()
        ok("version" to s.termsVersion, "accepted" to s.termsAccepted(a), "required" to !s.termsAccepted(a))
    }

    r.post("/api/my/legal") { c ->
        val a = c.signedIn()
        if (c.text("version") != s.termsVersion) throw ApiError(409, "terms_version_mismatch")
        a.termsVersion = s.termsVersion
        ok()
    }
}

/** 8–20 code points, no whitespace, with an ASCII upper- and lower-case letter, a digit and a punctuation or symbol. */
fun passwordAllowed(p: String): Boolean {
    val cps = p.codePoints().toArray()
    val symbol = { c: Int -> Character.getType(c).toByte() in SYMBOL_TYPES }
    return cps.size in 8..20 && cps.none { Character.isWhitespace(it) || Character.isSpaceChar(it) } &&
        cps.any { it in 'A'.code..'Z'.code } && cps.any { it in 'a'.code..'z'.code } &&
        cps.any { it in '0'.code..'9'.code } && cps.any(symbol)
}

private val SYMBOL_TYPES = setOf(
    Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
    Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
    Character.OTHER_PUNCTUATION, Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL, Character.MODIFIER_SYMBOL,
    Character.OTHER_SYMBOL,
)

/**
 * The claims of a Google identity token if it fits: nothing is signed here, so the token is
 * base64url(header).base64url(claims).signature and only its claims are checked.
 */
fun googleClaims(token: String, nonce: String, now: Long): JSONObject? {
    val parts = token.split('.')
    if (parts.size != 3) return null
    val claims = try {
        JSONObject(Base64.getUrlDecoder().decode(parts[0]).toString(Charsets.UTF_8)) // the header must be JSON too
        JSONObject(Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8))
    } catch (e: Exception) { return null }
    val audience = System.getProperty("lanlalix.googleWebClientId", DEFAULT_GOOGLE_CLIENT_ID)
    val fits = claims.optString("iss") in setOf("https://accounts.google.com", "accounts.google.com") &&
        claims.optString("aud") == audience && claims.optString("sub").isNotEmpty() &&
        claims.optString("email").isNotEmpty() && claims.optString("nonce") == nonce &&
        (!claims.has("exp") || claims.optLong("exp") * 1000 > now)
    return claims.takeIf { fits }
}
