// Part of the stand-in for the LanlaLix app's backend: the account's settings, sign-in methods, deletion and ownership.
package app.lanlalix.stub

import org.json.JSONObject

/** A proof that the signed-in account proved itself again, for one purpose. */
class Proof(val accountId: String, val purpose: String, val expires: Long)

/** Adding a sign-in method: [other] is the account that already signs in with it, if any. */
class Binding(val id: String, val accountId: String, val provider: String, var state: String) {
    var email = ""
    var password = ""
    var code = ""
    var googleSub = ""
    var googleEmail = ""
    var appleSub = ""
    var other: Account? = null
    var error = ""
}

/** An Apple step: the account shows it holds its Apple ID on Apple's page, then confirms [purpose]. */
class AppleAction(val id: String, val accountId: String, val purpose: String, var state: String) {
    /** The account whose Apple ID signed in on Apple's page. */
    var target: Account? = null
    var error = ""
}

/** The account steps' state, kept beside the store's accounts. */
class Identity {
    val proofs = HashMap<String, Proof>()
    val bindings = HashMap<String, Binding>()
    val appleActions = HashMap<String, AppleAction>()
}

fun accountEndpoints(r: Router, s: Store) {
    val id = s.identity
    fun content(a: Account) = s.photos.values.count { it.optString("author_id") == a.id } + s.spots.values.count { it.optString("created_by") == a.id }
    fun proof(a: Account, purpose: String) = s.randomId().also { id.proofs[it] = Proof(a.id, purpose, s.clock() + Store.TEN_MINUTES) }
    fun takeProof(a: Account, token: String, purpose: String) =
        id.proofs.remove(token)?.takeIf { it.accountId == a.id && it.purpose == purpose && it.expires > s.clock() }
    /** The Google claims of the request's challenge and token; 400 when the challenge is spent. */
    fun google(c: Call): JSONObject {
        val challenge = s.takeChallenge(c.text("challenge_id")) ?: throw ApiError(400, "challenge_expired")
        return googleClaims(c.text("identity_token"), challenge.nonce, s.clock()) ?: throw ApiError(401, "invalid_identity_token")
    }
    fun isGoogleOf(a: Account, claims: JSONObject) = a.googleSub == claims.getString("sub") || (a.googleSub != null && a.googleEmail.equals(claims.getString("email"), true))
    /** The password or Google sign-in of [a] again; [wrong] is the reason when it isn't [a]. */
    fun reauthenticate(c: Call, a: Account, method: String, wrong: String) {
        val fits = if (method == "email") a.password != null && a.password == c.text("password") else isGoogleOf(a, google(c))
        if (!fits) throw ApiError(401, wrong)
    }

    r.get("/api/my/downloads") { c -> ok("enabled" to c.user().downloadsEnabled) }

    r.put("/api/my/downloads") { c ->
        val a = c.user()
        a.downloadsEnabled = c.body.opt("enabled") as? Boolean ?: throw ApiError(400, "invalid_request")
        ok("enabled" to a.downloadsEnabled)
    }

    r.get("/api/account/connections") { c -> ok("apple" to (c.signedIn().appleSub != null)) }

    // Apple's sign-in can't be had here: the page the app opens is Apple's address, and its answer to
    // this server (redirect_uri, with the step as state and the Apple ID signed in as code) is what a
    // test visits to finish the step.
    fun apple(c: Call, state: String): String {
        val back = java.net.URLEncoder.encode("${c.origin}/api/account/apple/callback", "UTF-8")
        // The address carries no client_id, although Apple's authorize page requires one. It works
        // here only as a carrier for redirect_uri and state.
        return "https://appleid.apple.com/auth/authorize?response_type=code&redirect_uri=$back&state=$state"
    }

    r.post("/api/account/apple-actions") { c ->
        val a = c.user()
        takeProof(a, c.text("binding_proof"), "binding") ?: throw ApiError(403, "binding_reauthentication_required")
        if (c.text("purpose") != "link" && a.appleSub == null) throw ApiError(404, "apple_account_not_found")
        val action = AppleAction(s.randomId(), a.id, c.text("purpose"), "pending").also { id.appleActions[it.id] = it }
        ok("id" to action.id, "state" to action.state, "authorization_url" to apple(c, action.id))
    }

    r.get("/api/account/apple/callback") { c ->
        val sub = c.query["code"].orEmpty()
        val signedIn = s.accounts.values.firstOrNull { it.appleSub == sub }
        val action = id.appleActions[c.query["state"]]
        val b = id.bindings[c.query["state"]]
        val a = s.accounts.getValue(action?.accountId ?: b?.accountId ?: throw ApiError(400, "invalid_apple_state"))
        // Linking takes another account's Apple ID to an empty account; the other steps need the account's own.
        val error = when {
            b?.provider == "apple" -> ""
            signedIn == null -> "apple_account_not_found"
            action?.purpose != "link" -> if (signedIn === a) "" else "wrong_apple_account"
            signedIn === a -> "apple_account_already_linked"
            content(a) > 0 -> "account_has_content"
            else -> ""
        }
        val state = if (error.isEmpty()) "verified" else "failed"
        action?.let { it.target = signedIn; it.error = error; it.state = state }
        b?.let { it.appleSub = sub; it.other = signedIn?.takeIf { o -> o !== a }; it.error = error; it.state = state }
        ok()
    }

    fun appleAction(c: Call) = id.appleActions[c.params["id"]]?.takeIf { it.accountId == c.user().id } ?: throw ApiError(404, "account_link_expired")

    r.get("/api/account/apple-actions/{id}") { c ->
        val action = appleAction(c)
        val t = action.target?.takeIf { action.state == "verified" }
        ok("id" to action.id, "state" to action.state, "error" to action.error,
            "target" to t?.let { mapOf("id" to it.id, "display_name" to it.displayName, "public_id" to it.publicId) })
    }

    r.delete("/api/account/apple-actions/{id}") { c -> id.appleActions.remove(appleAction(c).id); ok() }

    // A verified step gives the proof for its purpose; the handoff asks for it as "transfer".
    r.post("/api/account/apple-actions/{id}/confirm") { c ->
        val action = appleAction(c)
        if (action.state != "verified" || !c.body.optBoolean("confirm")) throw ApiError(409, "account_link_expired")
        id.appleActions.remove(action.id)
        if (action.purpose == "link") return@post ok("token" to s.openSession(action.target!!))
        val purpose = if (c.body.optString("proof_purpose") == "transfer") "transfer" else action.purpose
        ok("proof" to proof(c.user(), purpose))
    }

    r.get("/api/account/login-methods") { c ->
        val a = c.signedIn()
        val hint = if (a.password == null) "" else a.email.replaceAfter('@', "").dropLast(1).take(2) + "•••@" + a.email.substringAfter('@')
        ok("email" to (a.password != null), "google" to (a.googleSub != null), "apple" to (a.appleSub != null), "email_ready" to true,
            "google_ready" to true, "apple_ready" to true, "binding_allowed" to !a.suspended, "email_hint" to hint)
    }

    r.post("/api/account/binding-proofs") { c ->
        val a = c.user()
        reauthenticate(c, a, c.text("method"), if (c.text("method") == "email") "binding_wrong_credentials" else "wrong_google_account")
        ok("proof" to proof(a, "binding"))
    }

    // The account proves itself on Apple's page; its proof is then asked for once the step is verified.
    r.post("/api/account/binding-proofs/apple-web") { c ->
        val a = c.user()
        if (a.appleSub == null) throw ApiError(404, "apple_account_not_found")
        val b = Binding(s.randomId(), a.id, "proof", "pending").also { id.bindings[it.id] = it }
        ok("id" to b.id, "authorization_url" to apple(c, b.id))
    }

    r.post("/api/account/bindings") { c ->
        val a = c.user()
        takeProof(a, c.text("proof"), "binding") ?: throw ApiError(403, "binding_reauthentication_required")
        val b = Binding(s.randomId(), a.id, c.text("provider"), "pending")
        when (b.provider) {
            "email" -> {
                if (a.password != null) throw ApiError(409, "binding_provider_already_connected")
                b.email = c.text("email").trim()
                b.password = c.text("password")
                if (!passwordAllowed(b.password)) throw ApiError(400, "password_invalid")
                b.other = s.accountByEmail(b.email)?.takeIf { it.id != a.id }
                b.code = "%06d".format(java.util.Random().nextInt(1_000_000))
                s.lastEmailCodes[b.email.lowercase()] = b.code
                println("[stub] email code for ${b.email}: ${b.code}")
            }
            "google" -> {
                if (a.googleSub != null) throw ApiError(409, "binding_provider_already_connected")
                val claims = google(c)
                b.googleSub = claims.getString("sub")
                b.googleEmail = claims.getString("email")
                b.other = s.accounts.values.firstOrNull { it.id != a.id && isGoogleOf(it, claims) }
                b.state = "verified"
            }
            else -> if (a.appleSub != null) throw ApiError(409, "binding_provider_already_connected")
        }
        id.bindings[b.id] = b
        ok("id" to b.id, "authorization_url" to apple(c, b.id).takeIf { b.provider == "apple" })
    }

    fun binding(c: Call): Binding = id.bindings[c.params["id"]]?.takeIf { it.accountId == c.user().id } ?: throw ApiError(404, "binding_attempt_expired")

    r.post("/api/account/bindings/{id}/proof") { c ->
        val b = binding(c)
        if (b.provider != "proof" || b.state != "verified") throw ApiError(409, "binding_attempt_expired")
        id.bindings.remove(b.id)
        ok("proof" to proof(c.user(), "binding"))
    }

    r.get("/api/account/bindings/{id}") { c ->
        val b = binding(c)
        val a = s.accounts.getValue(b.accountId)
        val other = b.other
        // With another account behind the method, the empty one of the two is retired.
        val (target, retired, mode) = when {
            other == null -> Triple(a, null, "add")
            content(other) == 0 -> Triple(a, other, "keep_current")
            content(a) == 0 -> Triple(other, a, "use_existing")
            else -> { b.state = "failed"; b.error = "binding_accounts_have_content"; Triple(null, null, "") }
        }
        ok("id" to b.id, "state" to b.state, "error" to b.error, "mode" to mode, "retired_user_id" to retired?.id,
            "target" to target?.let { mapOf("id" to it.id, "display_name" to it.displayName, "public_id" to it.publicId) },
            "can_confirm" to (b.state == "verified" && target != null))
    }

    r.post("/api/account/bindings/{id}/verify-email") { c ->
        val b = binding(c)
        if (b.provider != "email" || b.code != c.text("code").trim()) throw ApiError(400, "email_code_invalid_or_expired")
        b.state = "verified"
        ok()
    }

    r.post("/api/account/bindings/{id}/confirm") { c ->
        val b = binding(c)
        if (b.state != "verified") throw ApiError(409, "binding_attempt_expired")
        val a = s.accounts.getValue(b.accountId)
        val other = b.other
        val keep = if (other == null || content(other) == 0) a else if (content(a) == 0) other else throw ApiError(409, "binding_accounts_have_content")
        val retired = listOfNotNull(a, other).firstOrNull { it !== keep }
        retired?.let { s.endSessionsOf(it); s.accounts.remove(it.id) }
        // The kept account signs in with the new method, and with the retired one's too.
        if (b.provider == "email") { keep.email = b.email; keep.password = b.password }
        else if (b.provider == "google") { keep.googleSub = b.googleSub; keep.googleEmail = b.googleEmail }
        else keep.appleSub = b.appleSub
        if (retired != null && keep.password == null && retired.password != null) { keep.email = retired.email; keep.password = retired.password }
        id.bindings.remove(b.id)
        ok("token" to s.openSession(keep))
    }

    r.post("/api/auth/email/proof") { c ->
        val a = c.signedIn()
        reauthenticate(c, a, "email", "invalid_credentials")
        ok("proof" to proof(a, c.text("purpose")))
    }

    r.post("/api/auth/google/proof") { c ->
        val a = c.signedIn()
        reauthenticate(c, a, "google", "wrong_google_account")
        ok("proof" to proof(a, c.text("purpose")))
    }

    r.get("/api/account/deletion-summary") { c ->
        val a = c.signedIn()
        ok("photos" to s.photos.values.count { it.optString("author_id") == a.id },
            "spots" to s.spots.values.count { it.optString("created_by") == a.id },
            "requires_handoff" to (a.role == "owner"), "reauth_method" to if (a.password != null) "email" else "google")
    }

    r.delete("/api/account") { c ->
        val a = c.signedIn()
        if (a.role == "owner") throw ApiError(409, "owner_must_transfer")
        takeProof(a, c.text("proof"), "delete") ?: throw ApiError(403, "binding_reauthentication_required")
        // The photos go; a spot stays while it holds other people's photos.
        s.photos.values.removeAll { it.optString("author_id") == a.id }
        s.spots.values.removeAll { spot -> spot.optString("created_by") == a.id && s.photos.values.none { it.optString("spot_id") == spot.optString("id") } }
        s.endSessionsOf(a)
        s.accounts.remove(a.id)
        ok()
    }

    r.post("/api/account/transfer-ownership") { c ->
        val a = c.user()
        if (a.role != "owner") throw ApiError(403, "forbidden")
        takeProof(a, c.text("proof"), "transfer") ?: throw ApiError(403, "binding_reauthentication_required")
        val target = s.accounts[c.text("target_id")]?.takeIf { it.id != a.id && it.profileApproved && !it.suspended }
            ?: throw ApiError(400, "invalid_target")
        target.role = "owner"
        target.permissions = a.permissions
        a.role = "moderator"
        ok()
    }
}
