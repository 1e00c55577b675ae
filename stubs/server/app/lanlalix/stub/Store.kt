// Part of the stand-in for the LanlaLix app's backend: the in-memory data, seeded from seed.json.
package app.lanlalix.stub

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class Account(
    val id: String,
    var email: String,
    var password: String?,
    var displayName: String,
    var publicId: String,
    var role: String,
    var permissions: List<String>,
    var authMethod: String,
    var googleSub: String? = null,
    var googleEmail: String? = null,
    var appleSub: String? = null,
    var profileApproved: Boolean = false,
    var suspended: Boolean = false,
    var termsVersion: String? = null,
) {
    val likedPhotoIds = linkedSetOf<String>()
    val likedSpotIds = linkedSetOf<String>()
    val favorites = mutableListOf<Pair<String, String>>() // kind to target id
    /** When each like or save was made, in epoch seconds, by "like/photo/id", "like/spot/id" or "save/kind/id". */
    val interactedAt = HashMap<String, Long>()
    val blocked = linkedSetOf<String>()
    var cityApplicationUnread = 0
    /** Whether others may download this account's originals (PUT /api/my/downloads). */
    var downloadsEnabled = false
    /** The city a city manager reviews (permission review_city_content). */
    var reviewCity = ""
    /** Whether a moderator hid the public profile (a report's decision). */
    var profileHidden = false
    /** Public profile fields, and "review": the pending change (ProfileEndpoints.kt). */
    var profile = JSONObject()

    /** Owners may do everything; others need the permission. */
    fun can(permission: String) = role == "owner" || permission in permissions

    fun toJson() = obj(
        "id" to id, "role" to role, "permissions" to permissions, "auth_method" to authMethod,
        "display_name" to displayName, "public_id" to publicId, "profile_approved" to profileApproved,
        "suspended" to suspended, "email" to email, "review_city" to reviewCity,
    )

    companion object {
        fun from(o: JSONObject) = Account(
            id = o.getString("id"), email = o.getString("email"), password = o.optString("password").ifEmpty { null },
            displayName = o.getString("display_name"), publicId = o.getString("public_id"), role = o.getString("role"),
            permissions = o.optJSONArray("permissions").strings(), authMethod = o.optString("auth_method", "email"),
            googleSub = o.optJSONObject("google")?.optString("sub"), googleEmail = o.optJSONObject("google")?.optString("email"),
            profileApproved = o.optBoolean("profile_approved"), suspended = o.optBoolean("suspended"),
            termsVersion = o.optString("terms_version").ifEmpty { null },
        ).apply {
            reviewCity = o.optString("review_city")
            o.optJSONObject("library")?.let { lib ->
                likedPhotoIds += lib.optJSONArray("liked_photo_ids").strings()
                likedSpotIds += lib.optJSONArray("liked_spot_ids").strings()
                favorites += lib.optJSONArray("favorites").objects().map { it.getString("kind") to it.getString("target_id") }
                (likedPhotoIds.map { "like/photo/$it" } + likedSpotIds.map { "like/spot/$it" } + favorites.map { (kind, id) -> "save/$kind/$id" })
                    .forEach { interactedAt[it] = lib.optLong("made_at") }
            }
            cityApplicationUnread = o.optJSONObject("safety")?.optInt("city_application_unread") ?: 0
            profile = o.optJSONObject("profile") ?: JSONObject()
        }
    }
}

class Challenge(val id: String, val nonce: String, val expires: Long)
class Registration(val id: String, val email: String, val password: String, val code: String, val expires: Long)
class EmailCode(val code: String, val expires: Long)

/**
 * All server state. Not synchronized itself: StubServer runs each request while holding the store's lock,
 * and code outside a request (tests) should do the same.
 */
class Store(seed: JSONObject) {
    /** Milliseconds now; tests may replace it to make codes and challenges expire. */
    var clock: () -> Long = System::currentTimeMillis

    val methods: JSONObject = seed.getJSONObject("methods")
    val terms: JSONObject = seed.getJSONObject("terms")
    val termsVersion: String = terms.getString("version")
    val accounts = seed.getJSONArray("accounts").objects().map(Account::from).associateByTo(LinkedHashMap()) { it.id }
    val cities = seed.optJSONArray("cities").objects().associateByTo(LinkedHashMap()) { it.getString("city_key") }
    val spots = seed.optJSONArray("spots").objects().associateByTo(LinkedHashMap()) { it.getString("id") }
    val photos = seed.optJSONArray("photos").objects().associateByTo(LinkedHashMap()) { it.getString("id") }
    val welcomePhoto: JSONObject = seed.getJSONObject("welcome_photo")
    val release: JSONObject = seed.getJSONObject("release")
    val activity = seed.optJSONArray("activity").objects().toMutableList()
    val locationIssues = seed.optJSONArray("location_issues").objects().toMutableList()
    val spotContributions = seed.optJSONArray("spot_contributions").objects().toMutableList()
    val reports = seed.optJSONArray("reports").objects().toMutableList()
    val cityApplications = seed.optJSONArray("city_applications").objects().toMutableList()
    /** Proofs and bindings of sign-in methods (AccountEndpoints.kt). */
    val identity = Identity()
    val issues = seed.optJSONArray("issues").objects().toMutableList()
    val advertisements = seed.optJSONArray("advertisements").objects().toMutableList()
    /** Uploaded image bytes by "photoId/assetId/original" or ".../display". */
    val images = HashMap<String, ByteArray>()

    private val sessions = HashMap<String, String>() // token -> account id
    private val challenges = HashMap<String, Challenge>()
    private val registrations = HashMap<String, Registration>()
    private val resetCodes = HashMap<String, EmailCode>() // lower-case email -> code
    val lastEmailCodes = HashMap<String, String>() // lower-case email -> last code sent

    private val random = SecureRandom()

    fun randomId(bytes: Int = 18): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun termsAccepted(a: Account) = a.termsVersion == termsVersion

    // Sessions
    fun openSession(a: Account) = randomId(24).also { sessions[it] = a.id }
    fun sessionAccount(token: String) = sessions[token]?.let(accounts::get)
    fun endSession(token: String) { sessions.remove(token) }
    fun endSessionsOf(a: Account) { sessions.values.removeAll { it == a.id } }

    // Accounts
    fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun createMember(email: String, password: String?, authMethod: String, name: String? = null): Account {
        val local = email.substringBefore('@')
        var publicId = local.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "user" }
        while (accounts.values.any { it.publicId == publicId }) publicId += random.nextInt(10)
        val a = Account("u-" + randomId(9), email.trim(), password, name?.ifBlank { null } ?: local, publicId,
            "member", emptyList(), authMethod)
        accounts[a.id] = a
        return a
    }

    // Sign-in challenges: single use, ten minutes.
    fun newChallenge() = Challenge(randomId(), randomId(), clock() + TEN_MINUTES).also { challenges[it.id] = it }
    fun takeChallenge(id: String) = challenges.remove(id)?.takeIf { it.expires > clock() }

    // Email codes
    private fun sendCode(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        lastEmailCodes[email.lowercase()] = code
        println("[stub] email code for $email: $code")
        return code
    }

    fun startRegistration(email: String, password: String): String {
        val r = Registration(randomId(), email.trim(), password, sendCode(email.trim()), clock() + TEN_MINUTES)
        registrations[r.id] = r
        return r.id
    }

    /** The registration for id (or, without one, the newest for email) if email and code match; it is used up. */
    fun takeRegistration(id: String, email: String, code: String): Registration? {
        val r = if (id.isNotEmpty()) registrations[id]
        else registrations.values.lastOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        if (r == null || !r.email.equals(email.trim(), ignoreCase = true) || r.code != code.trim() || r.expires <= clock()) return null
        return registrations.remove(r.id)
    }

    fun startReset(a: Account) { resetCodes[a.email.lowercase()] = EmailCode(sendCode(a.email), clock() + TEN_MINUTES) }

    fun resetCodeValid(email: String, code: String) =
        resetCodes[email.trim().lowercase()]?.let { it.code == code.trim() && it.expires > clock() } == true

    fun useResetCode(email: String) { resetCodes.remove(email.trim().lowercase()) }

    companion object {
        const val TEN_MINUTES = 10 * 60 * 1000L
    }
}
