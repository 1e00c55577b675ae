// Part of the stand-in for the LanlaLix app's backend: exploring cities (content pages, map areas, the
// world's cities, the spot directory), spot likes and the advertisements.
package app.lanlalix.stub

import org.json.JSONObject

/** Spots per page of /api/public/map-spots and /api/public/world-cities: small, so clients page through. */
const val MAP_PAGE = 2

fun exploreEndpoints(r: Router, s: Store) {
    r.get("/api/public/content") { c ->
        val q = c.query["q"].orEmpty().trim().lowercase()
        val topic = c.query["topic"].orEmpty()
        var spots = s.publicSpots().filter { spot ->
            (c.query["city"].isNullOrBlank() || spot.optString("city_key") == c.query["city"]) &&
                (topic.isBlank() || topic in spot.optJSONArray("topics").strings()) &&
                (q.isBlank() || spot.optString("name").lowercase().contains(q) ||
                    s.cities[spot.optString("city_key")]?.optString("name")?.lowercase()?.contains(q) == true)
        }
        spots = if (c.query["sort"] == "mostWorks") spots.sortedByDescending { s.publicPhotos(it).size }
        else spots.sortedByDescending { it.optLong("created_at") }
        val (page, next) = spots.paged(c.query["cursor"], c.limit())
        // Each listed spot gets one cover photo, chosen by the requested cover order.
        val covers = page.mapNotNull { spot ->
            val photos = s.publicPhotos(spot)
            when (c.query["cover"]) {
                "mostLiked" -> photos.maxByOrNull { it.optInt("like_count") }
                "mostViewed" -> photos.maxByOrNull { it.optInt("view_count") }
                else -> photos.randomOrNull()
            }
        }
        ok("spots" to page.map { s.spotJson(it) }, "photos" to covers, "total" to spots.size, "next_cursor" to next)
    }

    r.get("/api/public/map-spots") { c ->
        val bounds = c.bounds()
        val topic = c.query["topic"].orEmpty()
        val inside = s.publicSpots().filter { bounds(it) && (topic.isBlank() || topic in it.optJSONArray("topics").strings()) }
        val (page, next) = inside.paged(c.query["cursor"], MAP_PAGE)
        ok("spots" to page.map { s.spotJson(it) }, "next_cursor" to next)
    }

    r.get("/api/public/world-cities") { c ->
        val bounds = c.bounds()
        val covered = s.publicSpots().map { it.optString("city_key") }.toSet()
        val cities = s.cities.values.filter { it.optString("city_key") in covered && bounds(it) }
        val (page, next) = cities.paged(c.query["cursor"], MAP_PAGE)
        ok("items" to page, "next_cursor" to next)
    }

    r.get("/api/public/spot-directory") { c ->
        val spots = s.publicSpots()
        val country = c.query["country"].orEmpty().uppercase()
        // Without a country: one row per country; with one: a row per city of that country.
        val rows = if (country.isBlank()) spots.groupBy { it.optString("country_code") }.map { (code, list) ->
            obj("country_code" to code, "spot_total" to list.size, "city_total" to list.map { it.optString("city_key") }.distinct().size)
        }.sortedBy { it.getString("country_code") }
        else spots.filter { it.optString("country_code") == country }.groupBy { it.optString("city_key") }.map { (key, list) ->
            obj("country_code" to country, "city_key" to key, "name" to s.cities[key]?.optString("name"), "spot_total" to list.size)
        }.sortedByDescending { it.getInt("spot_total") }
        val (page, next) = rows.paged(c.query["cursor"], c.limit())
        ok("items" to page, "spot_total" to spots.count { country.isBlank() || it.optString("country_code") == country }, "next_cursor" to next)
    }

    r.put("/api/spots/{id}/like") { c ->
        val a = c.user()
        val spot = s.spots[c.params["id"]]?.takeIf { s.isPublic(it) } ?: throw ApiError(404, "not_found")
        val liked = c.body.optBoolean("liked")
        val changed = if (liked) a.likedSpotIds.add(spot.getString("id")) else a.likedSpotIds.remove(spot.getString("id"))
        if (changed) spot.put("like_count", (spot.optInt("like_count") + if (liked) 1 else -1).coerceAtLeast(0))
        if (changed && liked) a.interactedAt["like/spot/${spot.getString("id")}"] = s.clock() / 1000
        ok("liked" to liked, "like_count" to spot.optInt("like_count"))
    }

    r.get("/api/public/advertisements") { ok("items" to s.liveAdvertisements()) }

    r.get("/api/public/advertisements/{id}/image") { c ->
        val ad = s.advertisements.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        Response.png(solidPng(ad.optString("color", "D6A243").toInt(16), 98, 78))
    }
}

/** Approved spots, as the public sees them. */
fun Store.isPublic(spot: JSONObject) = spot.optString("moderation_state", "approved") in listOf("", "approved")
fun Store.publicSpots() = spots.values.filter(::isPublic)
fun Store.publicPhotos(spot: JSONObject) =
    photos.values.filter { it.optString("spot_id") == spot.optString("id") && it.optString("approval") == "approved" }

/** A spot with the counts and the city name the lists show; its saves are counted as the spot page counts them. */
fun Store.spotJson(spot: JSONObject): JSONObject = JSONObject(spot.toString())
    .put("public_photo_count", publicPhotos(spot).size).put("like_count", spot.optInt("like_count"))
    .put("favorite_count", accounts.values.count { ("spot" to spot.optString("id")) in it.favorites })
    .put("city_name", cities[spot.optString("city_key")]?.optString("name").orEmpty())

/** One page from an offset cursor, and the next cursor ("" at the end). */
fun <T> List<T>.paged(cursor: String?, size: Int): Pair<List<T>, String> {
    val from = cursor?.toIntOrNull()?.coerceIn(0, this.size) ?: 0
    val to = minOf(this.size, from + size.coerceAtLeast(1))
    return subList(from, to) to (if (to < this.size) to.toString() else "")
}

/** Whether a row's coordinates lie in the query's south/north/west/east (the whole world without them). */
fun Call.bounds(): (JSONObject) -> Boolean {
    fun q(name: String, default: Double) = query[name]?.toDoubleOrNull() ?: default
    val south = q("south", -90.0); val north = q("north", 90.0); val west = q("west", -180.0); val east = q("east", 180.0)
    return { row ->
        val lat = row.optDouble("latitude"); val lng = row.optDouble("longitude")
        // A box crossing the antimeridian has west > east.
        lat in south..north && (if (west <= east) lng in west..east else lng >= west || lng <= east)
    }
}
