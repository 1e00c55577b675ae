// Part of the stand-in for the LanlaLix app's backend: public content, the account's own lists and moderation.
package app.lanlalix.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

fun contentEndpoints(r: Router, s: Store) {
    r.get("/api/public/welcome-photo") { ok(s.welcomePhoto) }

    r.get("/api/public/welcome-photos/{id}/image") { c ->
        if (c.params["id"] != s.welcomePhoto.getString("id")) throw ApiError(404, "not_found")
        Response.png(solidPng(0x3E7C6B))
    }

    r.get("/api/public/release/android") { c ->
        val rel = s.release
        val notes = rel.getJSONObject("notes").let { it.optJSONArray(c.query["lang"] ?: "en") ?: it.optJSONArray("en") }
        ok("id" to "android-${rel.getInt("build")}", "version" to rel.getString("version"), "build" to rel.getInt("build"),
            "notes" to notes.strings(), "url" to rel.getString("url"))
    }

    r.post("/api/translations") { c ->
        c.user()
        c.text("target")
        val texts = c.body.optJSONArray("texts").strings()
        // The answer names google as its provider although no text is sent to Google's translation
        // service.
        if (texts.size > 40 || texts.sumOf { it.length } > 5000) throw ApiError(400, "batch_too_large")
        // No machine translation can be had here, so every text stands as its own translation.
        ok("provider" to "google", "translations" to texts.associateWith { it })
    }

    r.get("/api/my/library") { c ->
        val a = c.user()
        val library = obj(
            "liked_photo_ids" to a.likedPhotoIds.toList(), "liked_spot_ids" to a.likedSpotIds.toList(),
            "favorites" to a.favorites.map { (kind, id) -> mapOf("kind" to kind, "target_id" to id) },
        )
        if (!c.flag("lightweight")) { // the full library also carries the liked items themselves
            library.put("photos", JSONObject.wrap(a.likedPhotoIds.mapNotNull(s.photos::get)))
            library.put("spots", JSONObject.wrap(a.likedSpotIds.mapNotNull(s.spots::get)))
        }
        ok(library)
    }

    r.get("/api/my/safety-summary") { c ->
        val a = c.user()
        ok("unread" to s.unreadCases(a), "city_application_unread" to a.cityApplicationUnread)
    }

    r.get("/api/my/activity") { c ->
        val a = c.user()
        val mine = s.activity.filter { it.optString("account_id") == a.id }.sortedByDescending { it.optLong("created_at") }
        // Entries name who acted and what on, as the inbox shows them.
        val items = mine.take(c.limit()).map { entry ->
            val target = s.photos[entry.optString("target_id")]?.optString("caption") ?: s.spots[entry.optString("target_id")]?.optString("name")
            JSONObject(entry.toString()).put("actor_name", s.accounts[entry.optString("actor_id")]?.displayName.orEmpty()).put("target_title", target.orEmpty())
                .put("target", s.photos[entry.optString("target_id")]?.let(s::publicPhoto) ?: s.spots[entry.optString("target_id")])
        }
        ok("items" to items, "unread_count" to mine.count { !it.optBoolean("read") })
    }

    r.post("/api/my/activity/read") { c ->
        val a = c.user()
        s.activity.filter { it.optString("account_id") == a.id }.forEach { it.put("read", true) }
        ok()
    }

    r.get("/api/my/location-issues") { c ->
        val a = c.user()
        val list = if (c.flag("review")) {
            if (!a.can("review_content")) throw ApiError(403, "forbidden")
            s.locationIssues.filter { it.optString("status") == "open" }
        } else s.locationIssues.filter { it.optString("reporter_id") == a.id || s.spots[it.optString("spot_id")]?.optString("created_by") == a.id }
        ok("items" to list.take(c.limit()).map { s.locationIssueJson(it, a) }, "unread_count" to list.count { !it.optBoolean("read") }, "total" to list.size)
    }

    r.get("/api/my/spot-contributions") { c ->
        val a = c.user()
        val mine = s.spotContributions.filter { s.spots[it.optString("spot_id")]?.optString("created_by") == a.id }
            .sortedByDescending { it.optLong("created_at") }
        ok("items" to mine.take(c.limit()).map { s.contributionJson(it, a) }, "badge_count" to mine.count { !it.optBoolean("read") })
    }

    r.get("/api/moderation/summary") { c ->
        c.staff()
        fun List<JSONObject>.counting(key: String, value: Any) = count { it.opt(key) == value }
        ok(
            "reports" to s.reports.counting("status", "pending"),
            "profiles" to s.accounts.values.count { it.profile.optJSONObject("review")?.optString("state") == "pending" },
            "locations" to s.locationIssues.counting("status", "open"),
            "overdue_extra" to overdueItems(s).size,
            "city_applications" to s.cityApplications.counting("state", "pending"),
            "issues" to operationsIssues(s).size,
        )
    }

    r.get("/api/moderation/page") { c ->
        val a = c.staff("review_content", "review_city_content")
        // A city manager sees only the work of the city they review.
        fun inScope(spot: JSONObject?) = a.can("review_content") || spot?.optString("city_key") == a.reviewCity
        val photos = s.photos.values.filter { it.optString("approval") == "pending" && inScope(s.spots[it.optString("spot_id")]) }
        val spots = s.spots.values.filter { it.optString("moderation_state") == "pending" && inScope(it) }
        val pending = photos.map { JSONObject(it.toString()).put("kind", "photo").put("spot_name", s.spots[it.optString("spot_id")]?.optString("name"))
            .put("author", s.accounts[it.optString("author_id")]?.displayName) } + spots.map { JSONObject(it.toString()).put("kind", "spot").put("city_name", s.cities[it.optString("city_key")]?.optString("name")) }
        val shown = pending.filter { c.query["kind"] == null || it.optString("kind") == c.query["kind"] }
        ok(
            "items" to shown.take(c.limit()),
            "all_total" to pending.size, "total" to shown.size, "work_total" to photos.size, "spot_total" to spots.size,
            "pending_versions" to pending.map { "${it.getString("id")}/${it.optInt("version", 1)}" },
        )
    }
}

/** A small PNG of one colour (0xRRGGBB), made without a display. */
fun solidPng(rgb: Int, width: Int = 48, height: Int = 32): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
