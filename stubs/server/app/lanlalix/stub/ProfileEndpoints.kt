// Part of the stand-in for the LanlaLix app's backend: profiles, their review, their content and badges.
package app.lanlalix.stub

import java.util.Base64
import org.json.JSONObject

private val profileFields = listOf("username", "bio", "location", "instagram_id", "xiaohongshu_id", "xiaohongshu_url",
    "cover_opacity", "cover_crop", "show_saved", "show_liked")

fun profileEndpoints(r: Router, s: Store) {
    fun account(c: Call) = s.accounts[c.params["id"]]?.takeUnless { it.suspended || it.profileHidden } ?: throw ApiError(404, "not_found")
    fun approvedSpots(a: Account) = s.spots.values.filter { it.optString("created_by") == a.id && it.optString("moderation_state") == "approved" }
    // A city's pioneer published its first approved spot (seed order).
    fun pioneerCities(a: Account) = s.spots.values.filter { it.optString("moderation_state") == "approved" }
        .groupBy { it.optString("city_key") }.filterValues { it.first().optString("created_by") == a.id }

    fun publicProfile(a: Account): JSONObject {
        val p = a.profile
        val o = obj("id" to a.id, "display_name" to a.displayName, "public_id" to a.publicId,
            "profile_url" to "https://lanlalix.app/u/${a.publicId}", "avatar_url" to "/api/public/users/${a.id}/avatar",
            "cover_url" to if (p.has("cover")) "/api/public/users/${a.id}/cover?v=${p.optInt("cover_version")}" else "",
            "pioneer_city_count" to pioneerCities(a).size, "spot_count" to approvedSpots(a).size,
            "photo_count" to s.photos.values.count { it.optString("author_id") == a.id && it.optString("approval") == "approved" },
            "like_count" to approvedSpots(a).sumOf { it.optInt("like_count") },
            "favorite_count" to s.accounts.values.count { ("user" to a.id) in it.favorites })
        profileFields.forEach { o.put(it, p.opt(it) ?: if (it.startsWith("show_")) false else "") }
        return o
    }

    r.get("/api/public/users/{id}") { c -> ok(publicProfile(account(c))) }

    r.get("/api/public/users/{id}/avatar") { c ->
        val data = account(c).profile.optString("avatar").ifEmpty { throw ApiError(404, "not_found") }
        Response(200, Base64.getDecoder().decode(data), "image/jpeg")
    }

    r.get("/api/public/users/{id}/cover") { c ->
        val data = account(c).profile.optString("cover").ifEmpty { throw ApiError(404, "not_found") }
        Response(200, Base64.getDecoder().decode(data), "image/jpeg")
    }

    r.get("/api/public/users/{id}/pioneer-cities") { c ->
        val all = pioneerCities(account(c)).map { (key, spots) ->
            val city = s.cities[key] ?: JSONObject()
            obj("city_key" to key, "name" to city.optString("name", key), "latitude" to city.opt("latitude"),
                "longitude" to city.opt("longitude"), "spot_count" to spots.size,
                "review_count" to s.spots.values.count { it.optString("city_key") == key && it.optString("moderation_state") == "pending" })
        }
        cursorPage(all, c, "items")
    }

    // The content of one account: its notes (photos or spots), or what it saved or liked, which
    // others may see only when the profile shares them.
    fun content(c: Call, a: Account, own: Boolean): Response {
        val section = c.query["section"] ?: "notes"
        if (!own && section != "notes" && !a.profile.optBoolean("show_$section")) throw ApiError(403, "forbidden")
        val spot = c.query["kind"] == "spot"
        val ids: Collection<String>? = when (section) {
            "saved" -> a.favorites.filter { it.first == if (spot) "spot" else "photo" }.map { it.second }
            "liked" -> if (spot) a.likedSpotIds else a.likedPhotoIds
            else -> null
        }
        val city = c.query["city"].orEmpty()
        val rows = if (spot) {
            s.spots.values.filter { ids?.contains(it.getString("id")) ?: (it.optString("created_by") == a.id && (own || it.optString("moderation_state") == "approved")) }
                .filter { city.isEmpty() || it.optString("city_key") == city }
                .map { JSONObject(it.toString()).put("city_name", s.cities[it.optString("city_key")]?.optString("name").orEmpty())
                    .put("publisher_name", s.accounts[it.optString("created_by")]?.displayName.orEmpty()) }
        } else s.photos.values.filter { ids?.contains(it.getString("id")) ?: (it.optString("author_id") == a.id && (own || it.optString("approval") == "approved")) }
        return cursorPage(rows, c, if (spot) "spots" else "photos")
    }
    r.get("/api/public/users/{id}/content") { c -> content(c, account(c), false) }
    r.get("/api/my/content") { c -> content(c, c.user(), true) }

    r.put("/api/my/favorites/{kind}/{id}") { c ->
        val a = c.user()
        val kind = c.params.getValue("kind")
        val id = c.params.getValue("id")
        val known = when (kind) { "user" -> s.accounts.containsKey(id); "spot" -> s.spots.containsKey(id); "photo" -> s.photos.containsKey(id); else -> false }
        if (!known) throw ApiError(404, "not_found")
        val entry = kind to id
        if (c.body.optBoolean("saved")) { if (entry !in a.favorites) { a.favorites += entry; a.interactedAt["save/$kind/$id"] = s.clock() / 1000 } } else a.favorites -= entry
        ok("saved" to (entry in a.favorites), "favorite_count" to s.accounts.values.count { entry in it.favorites })
    }

    // The review: the pending change of the signed-in account's profile, with its version.
    fun review(a: Account): JSONObject? = a.profile.optJSONObject("review")
    r.get("/api/my/profile-review") { c ->
        val a = c.user()
        val current = publicProfile(a).put("has_cover", a.profile.has("cover")).put("has_avatar", a.profile.has("avatar"))
        val pending = review(a)
        ok("state" to (pending?.optString("state") ?: if (a.profileApproved) "approved" else "draft"),
            "version" to a.profile.optInt("review_version"), "has_approved" to a.profileApproved,
            "proposed" to pending?.optJSONObject("proposed"), "current" to current)
    }

    r.get("/api/profile-review/{id}/{image}") { c ->
        val a = c.user()
        if (a.id != c.params["id"] && !a.can("review_profiles")) throw ApiError(403, "forbidden")
        val owner = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        val image = c.params.getValue("image")
        // Without a new image in the review, the published one stands.
        val data = review(owner)?.optString(image).orEmpty().ifEmpty { owner.profile.optString(image) }.ifEmpty { throw ApiError(404, "not_found") }
        Response(200, Base64.getDecoder().decode(data), "image/jpeg")
    }

    r.put("/api/me/profile") { c ->
        val a = c.user()
        val b = c.body
        val version = a.profile.optInt("review_version")
        if (b.optInt("review_version") != version) throw ApiError(409, "version_conflict")
        val name = b.optString("display_name", a.displayName).trim()
        val username = b.optString("username")
        if (!name.matches(Regex("[A-Za-z0-9._ -]{2,24}"))) throw ApiError(400, "invalid_request")
        if (username.isNotEmpty() && !username.matches(Regex("[A-Za-z0-9]{3,30}"))) throw ApiError(400, "username_invalid")
        if (username.isNotEmpty() && s.accounts.values.any { it !== a && it.profile.optString("username").equals(username, true) }) throw ApiError(409, "username_taken")
        if (b.optString("bio").length > 160 || b.optString("location").length > 80) throw ApiError(400, "invalid_request")
        val proposed = JSONObject().put("display_name", name)
        (profileFields + "remove_cover").forEach { if (b.has(it)) proposed.put(it, b.get(it)) }
        val pending = (review(a) ?: JSONObject()).put("state", "pending").put("proposed", proposed)
        listOf("avatar", "cover").forEach { image -> b.optString(image).takeIf { it.isNotEmpty() }?.let { pending.put(image, it) } }
        proposed.put("has_avatar", pending.has("avatar") || a.profile.has("avatar"))
            .put("has_cover", !b.optBoolean("remove_cover") && (pending.has("cover") || a.profile.has("cover")))
        a.profile.put("review", pending).put("review_version", version + 1)
        ok("state" to "pending", "version" to version + 1)
    }

    r.post("/api/my/profile-review/discard") { c ->
        val a = c.user()
        if (review(a) == null) throw ApiError(404, "not_found")
        if (c.body.optInt("version") != a.profile.optInt("review_version")) throw ApiError(409, "version_conflict")
        a.profile.remove("review")
        a.profile.put("review_version", a.profile.optInt("review_version") + 1)
        ok()
    }
}

/** One page of [rows] under [key], from the offset in "cursor"; "next_cursor" is blank at the end. */
fun cursorPage(rows: List<JSONObject>, c: Call, key: String): Response {
    val from = c.query["cursor"]?.toIntOrNull() ?: 0
    val end = minOf(rows.size, from + c.limit())
    return ok(key to rows.subList(minOf(from, end), end), "total" to rows.size, "next_cursor" to if (end < rows.size) end.toString() else "")
}
