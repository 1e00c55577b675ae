// Part of the stand-in for the LanlaLix app's backend: a spot's detail, its works, its views and its edits.
package app.lanlalix.stub

import org.json.JSONObject

/** What the owner may change with PUT /api/spots/{id}. */
private val editableSpotFields = listOf("name", "subject", "address", "latitude", "longitude", "city_key", "topics", "best_times", "best_season")

private val workSorts = mapOf<String, (JSONObject) -> Int>(
    "mostLiked" to { it.optInt("like_count") }, "mostSaved" to { it.optInt("favorite_count") }, "mostViewed" to { it.optInt("view_count") },
)

fun spotEndpoints(r: Router, s: Store) {
    /** An approved spot is public; another only for its creator and content staff (else 404). */
    fun visibleSpot(c: Call): JSONObject {
        val spot = s.spots[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (spot.optString("moderation_state", "approved") != "approved") {
            val a = c.user()
            if (spot.optString("created_by") != a.id && !a.can("review_content")) throw ApiError(404, "not_found")
        }
        return spot
    }

    // The spot as the lists show it, with its creator's name and its views.
    fun spotJson(spot: JSONObject) = s.spotJson(spot)
        .put("creator_name", s.accounts[spot.optString("created_by")]?.displayName.orEmpty()).put("view_count", spot.optInt("view_count"))

    r.get("/api/spots/{id}") { c -> ok(spotJson(visibleSpot(c))) }

    r.post("/api/spots/{id}/view") { c ->
        visibleSpot(c).let { it.put("view_count", it.optInt("view_count") + 1) }
        ok()
    }

    // Approved works of the spot, or only mine on my map; notes are the works with a caption.
    fun works(c: Call, mine: Account?): Response {
        val spot = visibleSpot(c)
        var works = s.photos.values.filter { it.optString("spot_id") == spot.getString("id") && it.optString("approval") == "approved" && (mine == null || it.optString("author_id") == mine.id) }
            .map(s::publicPhoto)
        if (c.flag("notes_only")) works = works.filter { it.optString("caption").isNotBlank() }
        val sort = workSorts[c.query["sort"]]
        works = if (sort != null) works.sortedByDescending(sort) else works.reversed() // newest: last added first
        return cursorPage(works, c, if (mine == null) "items" else "photos")
    }
    r.get("/api/public/spots/{id}/works") { c -> works(c, null) }
    r.get("/api/my/map-spots/{id}/works") { c -> works(c, c.user()) }

    r.put("/api/spots/{id}") { c ->
        val a = c.user()
        val spot = s.spots[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (spot.optString("created_by") != a.id) throw ApiError(403, "forbidden")
        if (c.body.has("version") && c.body.optInt("version") != spot.optInt("version", 1)) throw ApiError(409, "version_conflict")
        if (c.body.has("name") && c.body.optString("name").isBlank()) throw ApiError(400, "name_required")
        editableSpotFields.filter(c.body::has).forEach { spot.put(it, c.body.get(it)) }
        spot.put("version", spot.optInt("version", 1) + 1)
        ok(spotJson(spot))
    }

    // A photo's image: one solid colour for each photo, so the photos show apart.
    fun image(c: Call): Response {
        val photo = s.photos[c.params["id"]]?.takeIf { it.optString("approval") == "approved" } ?: throw ApiError(404, "not_found")
        return Response.png(solidPng(photo.getString("id").hashCode() and 0xFFFFFF))
    }
    r.get("/media/{id}") { c -> image(c) }
    r.get("/media/{id}/assets/{asset}") { c -> image(c) }

    // Who liked and who saved a photo, a spot or a profile (for a profile, "likes" are those of its spots), each
    // with when they did it (for a profile, their latest like).
    r.get("/api/interactions") { c ->
        c.user()
        val kind = c.query["kind"].orEmpty()
        val id = c.query["id"].orEmpty()
        fun likes(a: Account) = when (kind) {
            "photo" -> listOfNotNull("like/photo/$id".takeIf { id in a.likedPhotoIds })
            "spot" -> listOfNotNull("like/spot/$id".takeIf { id in a.likedSpotIds })
            "user" -> a.likedSpotIds.filter { s.spots[it]?.optString("created_by") == id }.map { "like/spot/$it" }
            else -> throw ApiError(400, "invalid_kind")
        }
        fun person(a: Account, keys: List<String>) =
            obj("id" to a.id, "display_name" to a.displayName, "created_at" to keys.maxOf { a.interactedAt[it] ?: 0L })
        ok("likes" to s.accounts.values.mapNotNull { a -> likes(a).takeIf { it.isNotEmpty() }?.let { person(a, it) } },
            "saves" to s.accounts.values.filter { (kind to id) in it.favorites }.map { person(it, listOf("save/$kind/$id")) })
    }
}
