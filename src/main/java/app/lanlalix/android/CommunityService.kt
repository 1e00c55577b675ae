/*
 * Extension functions on LanlaLixRepository that page through public map and content listings,
 * create and edit spots, download files, and move drafts to and from the server. Most calls pass a
 * path built by path() to api.request. The paged listings follow next_cursor until it is blank or
 * absent, then drop repeated ids. submitDraft reads files from drafts, uploads a single photo as
 * JSON or several as a multipart album, checks the returned ids and saves the draft as submitted.
 * importSubmission goes the other way: it saves a remote work as a draft whose photos are marked
 * retained, so a later resubmission skips uploading their files again.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null value becomes JSONObject.NULL so the key is still written; org.json's put with a plain
 * null removes the key instead.
 */
internal fun json(vararg fields: Pair<String, Any?>) = JSONObject().apply {
    fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}
internal fun listJson(values: List<Any?>) = JSONArray().apply { values.forEach { put(it) } }
/**
 * Pairs whose value is null or blank are dropped, and if none remain no "?" is added; for example
 * path("/x", "cursor" to null, "limit" to 20) gives "/x?limit=20".
 */
internal fun LanlaLixRepository.path(path: String, vararg query: Pair<String, Any?>): String {
    val q = query.filter { it.second != null && it.second.toString().isNotBlank() }
        .joinToString("&") { "${segment(it.first)}=${segment(it.second.toString())}" }
    return if (q.isEmpty()) path else "$path?$q"
}

suspend fun LanlaLixRepository.submissions(cursor: String? = null) =
    api.request(path("/api/my/submissions", "cursor" to cursor, "limit" to 20))

suspend fun LanlaLixRepository.submission(id: String) = api.request("/api/my/photos/${segment(id)}")

suspend fun LanlaLixRepository.withdraw(work: JSONObject) = api.request(
    "/api/my/photos/${segment(work.getString("id"))}/withdraw", "POST",
    json("version" to work.getInt("version"))
)

suspend fun LanlaLixRepository.directory(country: String? = null, cursor: String? = null) =
    api.request(path("/api/public/spot-directory", "country" to country, "cursor" to cursor))

/**
 * Missing bounds fall back to the whole globe, and topic is sent only to map-spots and only when
 * not blank. After all pages are read, the first item with each city_key (world) or id is kept;
 * items whose key reads as null share one slot, so only the first of them survives.
 */
internal suspend fun LanlaLixRepository.mapSpots(
    bounds: JSONObject, world: Boolean = false, topic: String = ""
): List<JSONObject> {
    val spots = mutableListOf<JSONObject>()
    var cursor: String? = null
    do {
        val response = api.request(path(
            if (world) "/api/public/world-cities" else "/api/public/map-spots",
            "south" to bounds.optDouble("south", -90.0),
            "north" to bounds.optDouble("north", 90.0),
            "west" to bounds.optDouble("west", -180.0),
            "east" to bounds.optDouble("east", 180.0),
            "topic" to if (world) null else topic.takeIf { it.isNotBlank() },
            "cursor" to cursor
        ))
        spots += objects(response, if (world) "items" else "spots")
        cursor = response.str("next_cursor")?.takeIf { it.isNotBlank() }
    } while (cursor != null)
    val identities = HashSet<String?>()
    return spots.filter { identities.add(it.str(if (world) "city_key" else "id")) }
}

internal suspend fun LanlaLixRepository.cityMapSpots(
    city: String, topic: String = ""
): List<JSONObject> {
    val spots = mutableListOf<JSONObject>()
    val cursors = mutableSetOf<String>()
    var cursor: String? = null
    do {
        val response = api.request(path(
            "/api/public/content", "kind" to "spot", "city" to city,
            "topic" to topic, "sort" to "mostWorks", "limit" to 50, "cursor" to cursor
        ))
        spots += response.contentSpots()
        cursor = response.str("next_cursor")?.takeIf { it.isNotBlank() }
        // Every cursor is remembered, and a cursor seen twice throws instead of requesting the
        // same page forever.
        if (cursor != null && !cursors.add(cursor)) throw IOException("Repeated city map cursor")
    } while (cursor != null)
    val identities = HashSet<String?>()
    return spots.filter { identities.add(it.str("id")) }
}

internal suspend fun LanlaLixRepository.personalMap(kind: String) =
    objects(api.request(path("/api/my/map-spots", "kind" to kind)), "spots")

/**
 * The string round trip copies the body, so the caller's object keeps its keys. Keys are collected
 * into a list before removal, so the object is not changed while its keys are being iterated; for
 * example {"_local":1,"name":"A"} posts only name.
 */
internal suspend fun LanlaLixRepository.createSpot(body: JSONObject): JSONObject {
    val clean = JSONObject(body.toString()).apply {
        keys().asSequence().filter { it.startsWith("_") }.toList().forEach { remove(it) }
    }
    return api.request("/api/spots", "POST", clean)
}

/**
 * The id moves from the body into the URL, and the copy leaves the caller's body unchanged.
 */
internal suspend fun LanlaLixRepository.editSpot(body: JSONObject): JSONObject {
    val clean = JSONObject(body.toString()).apply { remove("id") }
    return api.request("/api/spots/${segment(body.getString("id"))}", "PUT", clean)
}

suspend fun LanlaLixRepository.ensureLegal() {
    legal()
    // A missing accepted flag counts as false, so the call fails with 428.
    if (!api.request("/api/my/legal").optBoolean("accepted")) {
        throw ApiFailure(428, "terms_acceptance_required")
    }
}

/**
 * The time is used only when include_time is set and the value is not blank; otherwise midnight is
 * used. A stored capture_offset counts only within -840..840 minutes (±14 hours), so the
 * Int.MIN_VALUE default always misses. Next comes capture.originalOffset, where an empty or
 * invalid value makes ZoneOffset.of throw and fall through to the device zone's offset at that
 * local time. For example, time "09:30" with capture_offset 120 gives captured_at at +02:00,
 * capture_local cut to "yyyy-MM-ddTHH:mm", and capture_offset 120.
 */
fun photoClock(info: JSONObject): JSONObject {
    val time = if (info.optBoolean("include_time")) {
        info.str("time")?.takeIf(String::isNotBlank)
    } else {
        null
    } ?: "00:00"
    val date = info.getString("date") + "T" + time
    val local = LocalDateTime.parse(date)
    val stored = info.optInt("capture_offset", Int.MIN_VALUE)
        .takeIf { it in -840..840 }?.let { ZoneOffset.ofTotalSeconds(it * 60) }
    val offset = stored ?: runCatching {
        ZoneOffset.of(info.optJSONObject("capture")?.str("originalOffset").orEmpty())
    }.getOrNull() ?: local.atZone(ZoneId.systemDefault()).offset
    return json(
        "id" to info.getString("id"),
        "captured_at" to local.toEpochSecond(offset),
        "capture_local" to local.toString().take(16),
        "capture_offset" to offset.totalSeconds / 60
    )
}

suspend fun LanlaLixRepository.submitDraft(
    draft: JSONObject, resubmit: Boolean = true
): JSONObject = withContext(Dispatchers.IO) {
    // Fails with IllegalArgumentException unless there are 1 to 9 photos and a non-blank spot_id.
    require(objects(draft, "photos").size in 1..9 && !draft.str("spot_id").isNullOrBlank())
    val photos = objects(draft, "photos")
    // Each asset holds photoClock's fields plus any capture metadata; source_bytes is copied only
    // when it exceeds 5,000,000.
    val assets = photos.map { photo ->
        photoClock(photo).apply {
            photo.optJSONObject("capture")?.let { put("capture", it) }
            if (photo.optLong("source_bytes") > 5_000_000L) {
                put("source_bytes", photo.getLong("source_bytes"))
            }
        }
    }
    val targetAlbum = draft.getString("id")
    // A local draft with one photo is sent as JSON, with the original and display images inlined
    // as Base64. Its single asset takes the album id, so the reconciliation lookup and the saved
    // draft both refer to the same id.
    if (!draft.optBoolean("remote") && photos.size == 1) {
        assets[0].put("id", targetAlbum)
        val photo = photos[0]
        val original = drafts.photo(draft, photo)
        if (original.length() > 5_000_000L) {
            throw DraftFailure("photos.tooLarge")
        }
        val display = PhotoPreparation.display(
            original, File(drafts.folder(draft), "display-${photo.getString("file")}.jpg")
        )
        val body = JSONObject(assets[0].toString()).put("id", targetAlbum)
            .put("spot_id", draft.getString("spot_id"))
            .put("caption", draft.str("caption"))
            .put("topics", draft.optJSONArray("topics") ?: JSONArray())
            .put("image", Base64.encodeToString(original.readBytes(), Base64.NO_WRAP))
            .put("display_image", Base64.encodeToString(display.readBytes(), Base64.NO_WRAP))
        val result = uploadWithReconciliation(
            draft, assets, listOf(originalRevision(original)),
            { api.request("/api/photos", "POST", body) },
            { submission(targetAlbum) }
        )
        // A missing asset_count counts as 1.
        check(result.optInt("asset_count", 1) == 1)
        drafts.save(JSONObject(draft.toString()).put("submitted", true))
        return@withContext result
    }
    // For a local album, the first asset takes the album id and the others keep their photo ids.
    // Remote drafts keep the asset ids that came from importSubmission.
    if (!draft.optBoolean("remote")) {
        assets.forEachIndexed { index, asset ->
            asset.put("id", if (index == 0) targetAlbum else {
                val photoId = photos[index].getString("id")
                // A photo that reuses the album id gets a stable id derived from it
                if (photoId == targetAlbum) {
                    val salt = "$targetAlbum${photos[index].str("file")}$index"
                    UUID.nameUUIDFromBytes(salt.toByteArray()).toString()
                } else {
                    photoId
                }
            })
        }
    }
    val metadata = json(
        "id" to targetAlbum, "spot_id" to draft.getString("spot_id"),
        "caption" to draft.str("caption"),
        "topics" to (draft.optJSONArray("topics") ?: JSONArray()),
        "assets" to listJson(assets)
    )
    // Only a remote draft sends its version and the resubmit flag.
    if (draft.optBoolean("remote")) {
        metadata.put("version", draft.getInt("version"))
            .put("resubmit", resubmit)
    }
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("metadata", metadata.toString())
    // Part names carry the photo's position, so skipped retained photos leave gaps (for example
    // original0 and original2), while metadata still lists every asset in order.
    photos.forEachIndexed { index, photo ->
        if (draft.optBoolean("remote") && photo.optBoolean("retained")) return@forEachIndexed
        val original = drafts.photo(draft, photo)
        if (original.length() > 5_000_000L) {
            throw DraftFailure("photos.tooLarge")
        }
        val display = PhotoPreparation.display(original, File(drafts.folder(draft), "display-${photo.getString("file")}.jpg"))
        builder.addFormDataPart("original$index", "photo$index",
            original.asRequestBody("application/octet-stream".toMediaType()))
        builder.addFormDataPart("display$index", "display$index.jpg",
            display.asRequestBody("image/jpeg".toMediaType()))
    }
    // A remote album goes out in one request and returns the server's reply unchanged: it is not
    // reconciled, not checked and not saved as submitted.
    if (draft.optBoolean("remote")) {
        return@withContext api.request("/api/photo-albums", "POST", null, builder.build())
    }
    val originals = photos.map { originalRevision(drafts.photo(draft, it)) }
    val result = uploadWithReconciliation(
        draft, assets, originals,
        { api.request("/api/photo-albums", "POST", null, builder.build()) },
        { submission(targetAlbum) }
    )
    // The server must report as many assets as photos and return the same ids in the same order;
    // otherwise check throws and the draft is not marked submitted.
    val ids = strings(result, "asset_ids")
    check(result.optInt("asset_count") == photos.size &&
        ids == assets.map { it.getString("id") }
    )
    drafts.save(JSONObject(draft.toString()).put("submitted", true))
    result
}

suspend fun LanlaLixRepository.importSubmission(work: JSONObject): JSONObject =
    withContext(Dispatchers.IO) {
    val draft = json(
        "id" to work.getString("id"), "remote" to true,
        "version" to work.getInt("version"), "spot_id" to work.getString("spot_id"),
        "caption" to work.str("caption"), "topics" to (work.optJSONArray("topics") ?: JSONArray())
    )
    work.optJSONObject("spot_proposal")?.let { draft.put("spot_proposal", JSONObject(it.toString())) }
    // Cancellation is rethrown so the coroutine still stops. Any other lookup failure leaves an
    // empty spot name.
    draft.put("spot_name", work.str("spot_name").takeIf { it.isNotBlank() }
        ?: try {
            spotTitle(work.str("spot_id"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        })
    // A work with no assets array is treated as its own single asset.
    val uploaded = objects(work, "assets").ifEmpty { listOf(work) }
    val uploadedPhotos = uploaded.map { item ->
        val itemId = item.getString("id")
        // The capture time comes first from the item's capture_local, then from the work's, and
        // last from captured_at in the device zone, read from the item and then from the work,
        // defaulting to 0. From an ISO string, the first 10 characters give the date and
        // characters 11–15 the time. A time of exactly "00:00" clears include_time, which
        // photoClock then reads as no time.
        val iso = item.str("capture_local").takeIf { it.isNotBlank() }
            ?: work.str("capture_local").takeIf { it.isNotBlank() }
            ?: Instant.ofEpochSecond(
                item.optLong("captured_at", work.optLong("captured_at"))
            ).atZone(ZoneId.systemDefault()).toLocalDateTime().toString()
        // Each photo gets a random file name and is marked retained, so submitDraft uploads no
        // file for it. The item is passed to image only when the work has several assets.
        json(
            "id" to itemId, "file" to UUID.randomUUID().toString(),
            "retained" to true, "capture_offset" to item.optInt(
                "capture_offset", work.optInt("capture_offset", Int.MIN_VALUE)
            ), "date" to iso.take(10),
            "time" to iso.drop(11).take(5), "include_time" to
                (iso.drop(11).take(5) != "00:00"),
            "capture" to item.optJSONObject("capture"),
            "remote_url" to image(work, if (uploaded.size > 1) item else null)
        )
    }
    draft.put("photos", listJson(uploadedPhotos))
    drafts.save(draft)
}

/**
 * Streams the response body of a GET on api.url(path) into the content URI and returns the number
 * of bytes copied. Any non-success status throws ApiFailure with that code, and both streams are
 * closed after the copy.
 */
suspend fun LanlaLixRepository.download(
    path: String, destination: Uri, context: Context
): Long = withContext(Dispatchers.IO) {
    api.http.newCall(Request.Builder().url(api.url(path)).build()).execute().use { response ->
        if (!response.isSuccessful) {
            throw ApiFailure(response.code, "original_download_disabled")
        }
        val input = checkNotNull(response.body).byteStream()
        val target = context.contentResolver.openOutputStream(destination)
            ?: throw IllegalStateException("Unable to open destination")
        target.use { output -> input.use { it.copyTo(output) } }
    }
}

/**
 * Photos are keyed by spot_id, so a later photo replaces an earlier one and the last photo listed
 * for each spot becomes its cover. Spots are copied, so the response itself is left unchanged.
 */
fun JSONObject.contentSpots(): List<JSONObject> {
    val covers = mutableMapOf<String?, JSONObject>()
    objects(this, "photos").forEach { covers[it.str("spot_id")] = it }
    return objects(this, "spots").map { spot ->
        JSONObject(spot.toString()).apply { covers[spot.str("id")]?.let { put("cover", it) } }
    }
}
