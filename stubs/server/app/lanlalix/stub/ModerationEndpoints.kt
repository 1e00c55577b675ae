// Part of the stand-in for the LanlaLix app's backend: administration (operations health, the owner's
// user directory and staff roles).
package app.lanlalix.stub

import java.io.File
import java.time.Instant
import org.json.JSONObject

/** The permissions an owner may grant a moderator. */
val STAFF_PERMISSIONS = listOf("review_content", "review_city_content", "review_profiles", "manage_reports", "review_city_applications", "view_operations")

fun moderationEndpoints(r: Router, s: Store) {
    cityManagerEndpoints(r, s)
    profileReviewEndpoints(r, s)
    overdueEndpoints(r, s)
    contentReviewEndpoints(r, s)
    advertisementEndpoints(r, s)
    r.get("/api/moderation/reports") { c -> val a = c.staff("manage_reports"); cursorPage(s.reports.filter { it.optString("status") == "pending" }.map { s.caseFor(it, a) }, c, "items") }
    // A decision acts on the reported item or its publisher, closes the case and gives the people in it news.
    r.post("/api/moderation/reports/{id}/decision") { c ->
        val a = c.staff("manage_reports")
        val case = s.reports.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        val decision = c.text("decision")
        if (decision !in listOf("dismiss", "hide", "hideProfile", "restore", "suspend")) throw ApiError(400, "invalid_request")
        val id = case.optString("target_id")
        if (decision == "hide" || decision == "restore") {
            s.photos[id]?.takeIf { case.optString("target_kind") == "photo" }?.put("approval", if (decision == "hide") "hidden" else "approved")
            s.spots[id]?.takeIf { case.optString("target_kind") == "spot" }?.put("moderation_state", if (decision == "hide") "hidden" else "approved")
        }
        val user = s.accounts[id]?.takeIf { case.optString("target_kind") == "user" }
        if (decision == "hideProfile" || decision == "restore") user?.profileHidden = decision == "hideProfile"
        if (decision == "suspend") (user ?: s.accounts[case.optString("publisher_id")])?.suspended = true
        val now = s.clock() / 1000
        case.put("status", if (decision == "dismiss") "dismissed" else "actioned").put("phase", if (decision == "dismiss") "closed" else "decided")
            .put("read_by", org.json.JSONArray().put(a.id)).getJSONArray("events").put(obj("kind" to "decision", "side" to "moderator", "created_at" to now, "detail" to ""))
        ok(s.caseFor(case, a, full = true))
    }
    r.get("/api/admin/operations") { c ->
        c.staff("view_operations")
        val disk = File(".").absoluteFile
        // This server keeps no backups, so none is reported.
        ok("issues" to operationsIssues(s), "disk_free" to disk.usableSpace, "disk_total" to disk.totalSpace,
            "backup_at" to null, "checked_at" to Instant.ofEpochMilli(s.clock()).toString())
    }

    r.get("/api/admin/user-directory") { c ->
        owner(c)
        val q = c.query["q"].orEmpty().trim().lowercase()
        val found = s.accounts.values.filter { a -> listOf(a.displayName, a.publicId, a.email).any { q in it.lowercase() } }
        val from = c.query["cursor"]?.toIntOrNull() ?: 0
        val page = found.drop(from).take(c.limit())
        val next = from + page.size
        ok("items" to page.map { it.toJson() }, "total" to found.size, "next_cursor" to if (next < found.size) next.toString() else "")
    }

    r.put("/api/admin/users/{id}/role") { c ->
        owner(c)
        val a = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (a.role == "owner") throw ApiError(409, "owner_role_fixed")
        val role = c.text("role")
        val permissions = c.body.optJSONArray("permissions").strings().distinct()
        val city = c.body.optString("review_city").trim()
        if (role !in listOf("member", "moderator") || permissions.any { it !in STAFF_PERMISSIONS }) throw ApiError(400, "invalid_request")
        if (role == "moderator" && permissions.isEmpty()) throw ApiError(400, "permissions_required")
        if ("review_city_content" in permissions && city.isEmpty()) throw ApiError(400, "review_city_required")
        a.role = role
        a.permissions = if (role == "member") emptyList() else permissions
        a.reviewCity = if ("review_city_content" in a.permissions) city else ""
        ok(a.toJson())
    }
}

/** Only the owner; else 403. */
fun owner(c: Call): Account = c.user().also { if (it.role != "owner") throw ApiError(403, "forbidden") }

/** What this server finds wrong with itself, as the codes the app names its texts by. */
fun operationsIssues(s: Store): List<String> {
    val disk = File(".").absoluteFile
    return listOfNotNull(
        "disk_low".takeIf { disk.usableSpace < disk.totalSpace / 20 },
        "database_integrity".takeIf {
            s.photos.values.any { it.optString("spot_id") !in s.spots } || s.spots.values.any { it.optString("created_by") !in s.accounts }
        },
        "old_safety_report".takeIf { s.reports.any { it.optString("status") == "pending" && it.optBoolean("overdue") } },
    )
}

/** City-manager applications: members apply for a city; staff approve (which grants city review) or reject. */
fun cityManagerEndpoints(r: Router, s: Store) {
    fun row(app: JSONObject) = JSONObject(app.toString()).put("city", s.cities[app.optString("city_key")]?.optString("name") ?: app.optString("city_key"))
        .put("user", obj("username" to s.accounts[app.optString("applicant_id")]?.publicId))
    fun page(c: Call, list: List<JSONObject>): Response {
        val from = c.query["cursor"]?.toIntOrNull() ?: 0
        val items = list.sortedByDescending { it.optString("created_at") }.drop(from).take(c.limit())
        val next = from + items.size
        return ok("items" to items.map(::row), "next_cursor" to if (next < list.size) next.toString() else "")
    }

    r.get("/api/my/city-manager-applications") { c -> val a = c.user(); page(c, s.cityApplications.filter { it.optString("applicant_id") == a.id }) }

    r.post("/api/my/city-manager-applications") { c ->
        val a = c.user()
        if (a.role == "owner" || a.can("review_content") || a.can("review_city_content")) throw ApiError(403, "already_reviewer")
        val requestId = c.text("id")
        // A repeated request (same id) answers with the application it made.
        s.cityApplications.firstOrNull { it.optString("request_id") == requestId && it.optString("applicant_id") == a.id }?.let { return@post ok(row(it)) }
        val city = c.text("city_key").trim()
        val reason = c.text("reason").trim()
        if (city.isEmpty() || reason.length < 10 || reason.length > 1000) throw ApiError(400, "invalid_request")
        if (s.cityApplications.any { it.optString("applicant_id") == a.id && it.optString("state") == "pending" }) throw ApiError(409, "application_pending")
        val app = obj("id" to "ca-" + s.randomId(6), "request_id" to requestId, "applicant_id" to a.id, "city_key" to city, "reason" to reason,
            "state" to "pending", "source" to "application", "created_at" to Instant.ofEpochMilli(s.clock()).toString(), "version" to 1, "read" to true)
        s.cityApplications += app
        ok(row(app))
    }

    r.post("/api/my/city-manager-applications/read") { c ->
        val a = c.user()
        val ids = c.body.optJSONArray("ids").strings()
        s.cityApplications.filter { it.optString("applicant_id") == a.id && it.optString("id") in ids }.forEach { it.put("read", true) }
        a.cityApplicationUnread = s.cityApplications.count { it.optString("applicant_id") == a.id && !it.optBoolean("read") }
        ok()
    }

    r.get("/api/moderation/city-manager-applications") { c -> c.staff("review_city_applications"); page(c, s.cityApplications) }

    r.post("/api/moderation/city-manager-applications/{id}/decision") { c ->
        c.staff("review_city_applications")
        val app = s.cityApplications.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        if (c.body.optInt("version") != app.optInt("version")) throw ApiError(409, "version_conflict")
        val approval = c.text("approval")
        val reason = c.body.optString("reason").trim()
        val state = app.optString("state")
        when {
            approval == "approved" && state == "pending" -> {}
            approval == "rejected" && state in listOf("pending", "approved") && reason.isNotEmpty() -> {}
            else -> throw ApiError(400, "invalid_request")
        }
        val applicant = s.accounts[app.optString("applicant_id")] ?: throw ApiError(404, "not_found")
        val city = app.optString("city_key")
        if (approval == "approved") {
            // Approval makes the applicant the city's manager for a year.
            if (applicant.role == "member") applicant.role = "moderator"
            applicant.permissions = (applicant.permissions + "review_city_content").distinct()
            applicant.reviewCity = city
            app.put("expires_at", Instant.ofEpochMilli(s.clock()).plusSeconds(365L * 24 * 3600).toString())
        } else if (state == "approved" && applicant.reviewCity == city) {
            applicant.permissions -= "review_city_content"
            applicant.reviewCity = ""
            if (applicant.role == "moderator" && applicant.permissions.isEmpty()) applicant.role = "member"
        }
        app.put("state", approval).put("review_reason", reason).put("version", app.optInt("version") + 1).put("read", false)
        applicant.cityApplicationUnread += 1
        ok(row(app))
    }
}

/** Profile changes waiting for review, and the staff decision on one (the version must be current). */
fun profileReviewEndpoints(r: Router, s: Store) {
    fun pending(a: Account) = a.profile.optJSONObject("review")?.takeIf { it.optString("state") == "pending" }
    r.get("/api/moderation/profiles") { c ->
        c.staff("review_profiles")
        val rows = s.accounts.values.mapNotNull { a ->
            pending(a)?.let { obj("id" to a.id, "version" to a.profile.optInt("review_version"), "has_approved" to a.profileApproved,
                "display_name" to a.displayName, "proposed" to it.optJSONObject("proposed")) }
        }
        cursorPage(rows, c, "items")
    }

    r.post("/api/moderation/profiles/{id}") { c ->
        val staff = c.staff("review_profiles")
        val a = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        val review = pending(a) ?: throw ApiError(404, "not_found")
        if (a === staff && staff.role != "owner") throw ApiError(403, "no_self_review")
        if (c.body.optInt("version") != a.profile.optInt("review_version")) throw ApiError(409, "version_conflict")
        val reason = c.body.optString("reason").trim()
        when (c.text("approval")) {
            "approved" -> {
                val proposed = review.optJSONObject("proposed") ?: JSONObject()
                a.displayName = proposed.optString("display_name", a.displayName)
                proposed.keys().forEach { if (it != "display_name" && !it.startsWith("has_") && it != "remove_cover") a.profile.put(it, proposed.get(it)) }
                if (proposed.optBoolean("remove_cover")) a.profile.remove("cover")
                listOf("avatar", "cover").forEach { image -> review.optString(image).takeIf { it.isNotEmpty() }?.let { a.profile.put(image, it).put("${image}_version", a.profile.optInt("${image}_version") + 1) } }
                a.profileApproved = true
                a.profile.remove("review")
            }
            "rejected" -> {
                if (reason.isEmpty()) throw ApiError(400, "reason_required")
                review.put("state", "rejected").put("reason", reason)
            }
            else -> throw ApiError(400, "invalid_request")
        }
        a.profile.put("review_version", a.profile.optInt("review_version") + 1)
        ok()
    }
}

/** Pending work past its deadline: reports marked overdue, and city applications older than a week. */
fun overdueItems(s: Store): List<JSONObject> {
    val weekAgo = java.time.Instant.ofEpochMilli(s.clock()).minusSeconds(7 * 24 * 3600)
    val reports = s.reports.filter { it.optString("status") == "pending" && it.optBoolean("overdue") }
        .map { obj("queue_id" to "report/${it.optString("id")}", "kind" to "report", "id" to it.optString("id"), "title" to it.optString("reason"), "due_at" to it.opt("created_at")) }
    val applications = s.cityApplications.filter { it.optString("state") == "pending" && runCatching { java.time.Instant.parse(it.optString("created_at")) < weekAgo }.getOrDefault(false) }
        .map { obj("queue_id" to "city_application/${it.optString("id")}", "kind" to "city_application", "id" to it.optString("id"),
            "title" to (s.cities[it.optString("city_key")]?.optString("name") ?: it.optString("city_key")), "due_at" to it.optString("created_at")) }
    return reports + applications
}

fun overdueEndpoints(r: Router, s: Store) {
    r.get("/api/moderation/overdue") { c ->
        c.staff()
        val items = overdueItems(s)
        val from = c.query["offset"]?.toIntOrNull() ?: 0
        val end = minOf(items.size, from + c.limit())
        ok("items" to items.subList(minOf(from, end), end), "total" to items.size, "next_offset" to if (end < items.size) end else null)
    }

    r.get("/api/moderation/overdue/{kind}/{id}") { c ->
        c.staff()
        val item = overdueItems(s).firstOrNull { it.optString("kind") == c.params["kind"] && it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        ok(s.reports.firstOrNull { it.optString("id") == item.optString("id") } ?: item)
    }
}

/** Staff decisions on pending photos (at the version reviewed) and proposed spots; city managers only in their city. */
fun contentReviewEndpoints(r: Router, s: Store) {
    fun reviewer(c: Call, spot: JSONObject?): Account = c.staff("review_content", "review_city_content").also {
        if (!it.can("review_content") && spot?.optString("city_key") != it.reviewCity) throw ApiError(403, "forbidden")
    }

    r.post("/api/moderation/photos/{id}") { c ->
        val photo = s.photos[c.params["id"]] ?: throw ApiError(404, "not_found")
        reviewer(c, s.spots[photo.optString("spot_id")])
        if (photo.optString("approval") != "pending") throw ApiError(409, "not_pending")
        if (c.body.optInt("version") != photo.optInt("version", 1)) throw ApiError(409, "version_conflict")
        val approval = c.text("approval")
        val reason = c.body.optString("reason").trim()
        if (approval !in listOf("approved", "rejected") || (approval == "rejected" && reason.isEmpty())) throw ApiError(400, "invalid_request")
        photo.put("approval", approval).put("reason", reason).put("version", photo.optInt("version", 1) + 1)
        ok(photo)
    }

    for (decision in listOf("approve", "reject")) r.post("/api/moderation/spots/{id}/$decision") { c ->
        val spot = s.spots[c.params["id"]] ?: throw ApiError(404, "not_found")
        reviewer(c, spot)
        if (spot.optString("moderation_state") != "pending") throw ApiError(409, "not_pending")
        spot.put("moderation_state", if (decision == "approve") "approved" else "rejected").put("version", spot.optInt("version", 1) + 1)
        ok(spot)
    }
}

/** Ads the public sees: the enabled ones, in their order. */
fun Store.liveAdvertisements() = advertisements.filter { it.optBoolean("enabled", true) }.sortedBy { it.optInt("position") }

/** The owner's ads: created, edited at the version read, ordered, switched off and deleted. */
fun advertisementEndpoints(r: Router, s: Store) {
    fun row(ad: JSONObject) = JSONObject(ad.toString()).put("status", if (ad.optBoolean("enabled", true)) "live" else "off").put("version", ad.optInt("version", 1))
    fun ad(c: Call) = s.advertisements.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
    fun edit(c: Call, ad: JSONObject): JSONObject {
        if (c.body.optString("title").isBlank()) throw ApiError(400, "invalid_request")
        listOf("title", "subtitle", "details", "website_url").forEach { ad.put(it, c.body.optString(it).trim()) }
        return ad.put("enabled", c.body.optBoolean("enabled", true)).put("position", c.body.optInt("position")).put("version", ad.optInt("version", 1) + 1)
    }

    r.get("/api/admin/advertisements") { c -> owner(c); ok("items" to s.advertisements.sortedBy { it.optInt("position") }.map(::row)) }
    r.post("/api/admin/advertisements") { c ->
        owner(c)
        val id = "ad-" + s.randomId(6)
        val ad = edit(c, obj("id" to id, "image_url" to "/api/public/advertisements/$id/image", "version" to 0))
        s.advertisements += ad
        ok(row(ad))
    }
    r.put("/api/admin/advertisements/{id}") { c ->
        owner(c)
        val ad = ad(c)
        if (c.body.optInt("version") != ad.optInt("version", 1)) throw ApiError(409, "version_conflict")
        ok(row(edit(c, ad)))
    }
    r.delete("/api/admin/advertisements/{id}") { c -> owner(c); s.advertisements.remove(ad(c)); ok() }
}
