// Part of the stand-in for the LanlaLix app's backend: photos (views, likes, originals) and safety (blocks, reports and their cases).
package app.lanlalix.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

private val REPORT_REASONS = setOf("spam", "harassment", "privacy", "rights", "unsafe", "ai", "other")

/** The cases the account is part of, as reporter or publisher, newest first. */
fun Store.casesOf(a: Account) = reports.filter { a.id == it.optString("reporter_id") || a.id == it.optString("publisher_id") }
    .sortedByDescending { it.optLong("created_at") }

/** The cases with news the account hasn't opened yet. */
fun Store.unreadCases(a: Account) = casesOf(a).count { a.id !in it.optJSONArray("read_by").strings() }

/** A case as [a] sees it: its side, whether it is unread and, in full, its events and what it is about. */
fun Store.caseFor(case: JSONObject, a: Account, full: Boolean = false) = obj(
    "id" to case.getString("id"), "target_kind" to case.optString("target_kind"), "target_id" to case.optString("target_id"),
    "reason" to case.optString("reason"), "status" to case.optString("status"), "phase" to case.optString("phase"),
    "created_at" to case.optLong("created_at"),
    "side" to when (a.id) { case.optString("reporter_id") -> "reporter"; case.optString("publisher_id") -> "publisher"; else -> "moderator" },
    "unread" to (a.id !in case.optJSONArray("read_by").strings()),
).apply {
    if (full) put("events", case.optJSONArray("events")).put("target", when (case.optString("target_kind")) {
        "photo" -> photos[case.optString("target_id")]?.let { publicPhoto(it) }
        "spot" -> spots[case.optString("target_id")]
        else -> accounts[case.optString("target_id")]?.let { obj("id" to it.id, "display_name" to it.displayName) }
    })
}

/** A photo as the app shows it: its author's and spot's names, its counts and whether its original may be downloaded. */
fun Store.publicPhoto(p: JSONObject) = JSONObject(p.toString()).apply {
    val id = p.getString("id")
    val author = accounts[p.optString("author_id")]
    put("author", author?.displayName.orEmpty())
    put("spot_name", spots[p.optString("spot_id")]?.optString("name").orEmpty())
    put("like_count", accounts.values.count { id in it.likedPhotoIds })
    put("favorite_count", accounts.values.count { ("photo" to id) in it.favorites })
    put("view_count", p.optInt("view_count"))
    put("download_allowed", author?.downloadsEnabled == true)
}

/** A photo's original: a JPEG of one colour for each photo and asset, made without a display. */
fun originalJpeg(photo: String, asset: String): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, 64, 48, IntArray(64 * 48) { "$photo/$asset".hashCode() and 0xFFFFFF }, 0, 64)
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}


fun photoEndpoints(r: Router, s: Store) {
    fun approvedPhoto(c: Call) = s.photos[c.params["id"]]?.takeIf { it.optString("approval") == "approved" } ?: throw ApiError(404, "not_found")

    r.post("/api/photos/{id}/view") { c ->
        c.user()
        val photo = approvedPhoto(c).also { it.put("view_count", it.optInt("view_count") + 1) }
        val counts = s.publicPhoto(photo)
        ok("like_count" to counts.getInt("like_count"), "view_count" to counts.getInt("view_count"), "favorite_count" to counts.getInt("favorite_count"))
    }

    r.put("/api/photos/{id}/like") { c ->
        val a = c.user()
        val id = approvedPhoto(c).getString("id")
        if (c.body.optBoolean("liked")) { if (a.likedPhotoIds.add(id)) a.interactedAt["like/photo/$id"] = s.clock() / 1000 } else a.likedPhotoIds -= id
        ok("liked" to (id in a.likedPhotoIds), "like_count" to s.accounts.values.count { id in it.likedPhotoIds })
    }

    // Only the author, or anyone when the author allows downloads, gets the original.
    fun original(c: Call): Response {
        val a = c.user()
        val photo = approvedPhoto(c)
        val asset = c.params["asset"] ?: photo.optJSONArray("assets").objects().firstOrNull()?.optString("id").orEmpty()
        if (photo.optJSONArray("assets").objects().none { it.optString("id") == asset }) throw ApiError(404, "not_found")
        val author = s.accounts[photo.optString("author_id")]
        if (author?.id != a.id && author?.downloadsEnabled != true) throw ApiError(403, "original_download_disabled")
        return Response(200, originalJpeg(photo.getString("id"), asset), "image/jpeg")
    }
    r.get("/api/photos/{id}/original") { c -> original(c) }
    r.get("/api/photos/{id}/assets/{asset}/original") { c -> original(c) }

    r.get("/api/my/blocks") { c ->
        val a = c.user()
        ok("items" to a.blocked.mapNotNull(s.accounts::get).map { mapOf("id" to it.id, "display_name" to it.displayName) })
    }

    r.put("/api/my/blocks/{id}") { c ->
        val a = c.user()
        val other = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (other.id == a.id) throw ApiError(400, "invalid_request")
        if (c.body.optBoolean("blocked")) a.blocked += other.id else a.blocked -= other.id
        ok("blocked" to (other.id in a.blocked))
    }

    r.post("/api/reports") { c ->
        val a = c.user()
        val kind = c.text("kind")
        val id = c.text("id")
        val reason = c.text("reason")
        if (reason !in REPORT_REASONS) throw ApiError(400, "invalid_request")
        val publisher = when (kind) {
            "photo" -> s.photos[id]?.optString("author_id")
            "spot" -> s.spots[id]?.optString("created_by")
            "user" -> s.accounts[id]?.id
            else -> throw ApiError(400, "invalid_request")
        } ?: throw ApiError(404, "not_found")
        if (publisher == a.id) throw ApiError(400, "invalid_request")
        val now = s.clock() / 1000
        val opened = obj("kind" to "opened", "side" to "reporter", "created_at" to now, "detail" to c.body.optString("note"))
        val case = obj(
            "id" to "r-" + s.randomId(6), "target_kind" to kind, "target_id" to id, "reason" to reason, "status" to "pending",
            "phase" to "reviewing", "reporter_id" to a.id, "publisher_id" to publisher, "created_at" to now,
            "events" to listOf(opened), "read_by" to listOf(a.id),
        )
        s.reports += case
        ok(s.caseFor(case, a))
    }

    r.get("/api/my/safety-cases") { c ->
        val a = c.signedIn()
        ok("items" to s.casesOf(a).map { s.caseFor(it, a) })
    }

    // Opening a case marks it read for the one who opens it.
    r.get("/api/my/safety-cases/{id}") { c ->
        val a = c.signedIn()
        // Staff who manage reports open any case from the reports queue.
        val case = (if (a.can("manage_reports")) s.reports else s.casesOf(a)).firstOrNull { it.getString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        val view = s.caseFor(case, a, full = true)
        if (view.getBoolean("unread")) case.getJSONArray("read_by").put(a.id)
        ok(view)
    }
}
