// Part of the stand-in for the LanlaLix app's backend: publishing (photos and albums sent for review,
// the account's submissions, spot proposals).
package app.lanlalix.stub

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** The first 16 hex characters of the SHA-256 of [bytes], as the app fingerprints an original. */
fun revision(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.take(16)

/** The named parts of a multipart/form-data body. */
fun Call.parts(): Map<String, ByteArray> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { throw ApiError(400, "invalid_request") }
    return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
        val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n", ""))?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }.toMap()
}

/** A work as its author sees it, with the name of its spot. */
fun Store.ownWork(w: JSONObject): JSONObject = JSONObject(w.toString()).put("spot_name", spots[w.optString("spot_id")]?.optString("name").orEmpty())

/** The account's own photo, or 404. */
fun Store.ownPhoto(c: Call, a: Account) = photos[c.params["id"]]?.takeIf { it.optString("author_id") == a.id } ?: throw ApiError(404, "not_found")

fun publishEndpoints(r: Router, s: Store) {
    // A spot photos may go to: a public one, or the sender's own proposal.
    fun destination(a: Account, id: String) = s.spots[id]?.takeIf { it.optString("moderation_state", "approved") == "approved" || it.optString("created_by") == a.id }
        ?: throw ApiError(404, "spot_unavailable")

    /** Keeps [assets] (each with its original and display bytes, or null for one already stored) as the work [id], waiting for review. */
    fun store(a: Account, id: String, meta: JSONObject, assets: List<Triple<JSONObject, ByteArray?, ByteArray?>>): JSONObject {
        val spot = destination(a, meta.optString("spot_id"))
        val kept = assets.map { (asset, original, display) ->
            val key = "$id/${asset.getString("id")}"
            if (original != null) {
                if (original.size > 5_000_000) throw ApiError(413, "image_too_large")
                if (display == null || display.isEmpty()) throw ApiError(400, "invalid_image")
                s.images["$key/original"] = original; s.images["$key/display"] = display
            }
            // An asset sent again without its file keeps the one the work already holds.
            val previous = s.photos[id]?.optJSONArray("assets").objects().firstOrNull { it.optString("id") == asset.getString("id") }
            val version = s.images["$key/original"]?.let(::revision) ?: previous?.opt("revision") ?: throw ApiError(400, "incomplete_album")
            JSONObject(asset.toString()).put("revision", version)
        }
        val first = kept.first()
        val work = (s.photos[id] ?: JSONObject().put("version", 0)).put("id", id).put("author_id", a.id).put("author", a.displayName)
            .put("spot_id", spot.getString("id")).put("spot_name", spot.optString("name")).put("caption", meta.optString("caption"))
            .put("topics", meta.optJSONArray("topics") ?: JSONArray()).put("approval", "pending").put("reason", "")
            .put("assets", JSONArray(kept)).put("original_revision", first.get("revision")).put("created_at", System.currentTimeMillis() / 1000)
        listOf("captured_at", "capture_local", "capture_offset", "capture").forEach { first.opt(it)?.let { v -> work.put(it, v) } }
        work.put("version", work.getInt("version") + 1)
        s.photos[id] = work
        return obj("id" to id, "approval" to "pending", "asset_count" to kept.size, "asset_ids" to kept.map { it.getString("id") }, "version" to work.getInt("version"))
    }

    // The spots the account created, proposals still in review included.
    r.get("/api/my/spots") { c ->
        val a = c.user()
        cursorPage(s.spots.values.filter { it.optString("created_by") == a.id }.reversed(), c, "spots")
    }

    // The account's map: the spots it created, or those holding its published photos.
    r.get("/api/my/map-spots") { c ->
        val a = c.user()
        val withWorks = s.photos.values.filter { it.optString("author_id") == a.id && it.optString("approval") == "approved" }.map { it.optString("spot_id") }
        ok("spots" to s.spots.values.filter { if (c.query["kind"] == "works") it.getString("id") in withWorks else it.optString("created_by") == a.id })
    }

    // A spot proposal: it waits for review and, meanwhile, only its creator sends photos to it.
    r.post("/api/spots") { c ->
        val a = c.user()
        val name = c.body.optString("name").trim()
        if (name.isEmpty() || !c.body.has("latitude") || !c.body.has("longitude")) throw ApiError(400, "invalid_request")
        val spot = JSONObject(c.body.toString()).put("id", "s-" + s.randomId(9)).put("name", name).put("created_by", a.id)
            .put("creator_name", a.displayName).put("moderation_state", "pending").put("version", 1)
        s.spots[spot.getString("id")] = spot
        ok(spot)
    }

    // One photo: the original and its display copy in base64.
    r.post("/api/photos") { c ->
        val a = c.user()
        val b = c.body
        val id = b.optString("id").ifEmpty { s.randomId() }
        if (s.photos[id]?.optString("author_id").let { it != null && it != a.id }) throw ApiError(409, "conflict")
        fun image(field: String) = try { Base64.getDecoder().decode(b.optString(field)) } catch (e: IllegalArgumentException) { throw ApiError(400, "invalid_image") }
        val original = image("image").takeIf { it.isNotEmpty() } ?: throw ApiError(400, "invalid_image")
        ok(store(a, id, b, listOf(Triple(JSONObject(b.toString()).put("id", id).apply { remove("image"); remove("display_image") }, original, image("display_image")))))
    }

    // An album, or a withdrawn work sent again: metadata, then original{i} and display{i} for each asset not kept.
    r.post("/api/photo-albums") { c ->
        val a = c.user()
        val parts = c.parts()
        val meta = try { JSONObject(String(parts["metadata"] ?: throw ApiError(400, "invalid_request"))) } catch (e: org.json.JSONException) { throw ApiError(400, "invalid_json") }
        val id = meta.optString("id").ifEmpty { throw ApiError(400, "invalid_request") }
        val existing = s.photos[id]
        if (meta.has("version")) {
            if (existing?.optString("author_id") != a.id) throw ApiError(404, "not_found")
            if (existing.optInt("version") != meta.optInt("version")) throw ApiError(409, "version_conflict")
        } else if (existing != null) throw ApiError(409, "conflict")
        val assets = meta.optJSONArray("assets").objects()
        if (assets.size !in 1..9) throw ApiError(400, "invalid_request")
        ok(store(a, id, meta, assets.mapIndexed { i, asset -> Triple(asset, parts["original$i"], parts["display$i"]) }))
    }

    r.get("/api/my/submissions") { c ->
        val a = c.user()
        cursorPage(s.photos.values.filter { it.optString("author_id") == a.id }.sortedByDescending { it.optLong("created_at") }.map(s::ownWork), c, "items")
    }

    r.get("/api/my/photos/{id}") { c -> ok(s.ownWork(s.ownPhoto(c, c.user()))) }

    // Taking a work out of review so that it can be edited; the version must be the current one.
    r.post("/api/my/photos/{id}/withdraw") { c ->
        val work = s.ownPhoto(c, c.user())
        if (c.body.optInt("version", -1) != work.optInt("version")) throw ApiError(409, "version_conflict")
        ok(s.ownWork(work.put("approval", "withdrawn").put("version", work.optInt("version") + 1)))
    }

    // The display copy of a work (its first asset) or of one asset, for its author while not public;
    // a seeded work, sent with no bytes, shows the solid colour its public copy has.
    fun display(c: Call, asset: String?): Response {
        val work = s.ownPhoto(c, c.user())
        val bytes = s.images["${work.getString("id")}/${asset ?: work.optJSONArray("assets").objects().first().getString("id")}/display"]
            ?: return Response.png(solidPng(work.getString("id").hashCode() and 0xFFFFFF))
        return Response(200, bytes, "image/jpeg")
    }
    r.get("/api/photos/{id}/display") { c -> display(c, null) }
    r.get("/api/photos/{id}/assets/{aid}") { c -> display(c, c.params["aid"]) }
}
