/*
 * Finds a spot's subject location, trying three sources in turn. A saved subject_location that is
 * manual or not yet expired wins, and it can be enriched from place details. Otherwise the place
 * id is looked up through detail. If that fails, search results near the spot become candidates.
 * Cancellation is rethrown; other lookup errors are swallowed.
 */
package app.lanlalix.android

import android.location.Location
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * A missing field gives NaN, which fails both range checks, so absent coordinates are rejected.
 */
fun validPosition(point: JSONObject?): Boolean = point != null && point.optDouble("latitude") in -90.0..90.0 && point.optDouble("longitude") in -180.0..180.0

fun positionDistance(a: JSONObject, b: JSONObject): Float {
    val out = FloatArray(1)
    Location.distanceBetween(a.getDouble("latitude"), a.getDouble("longitude"), b.getDouble("latitude"), b.getDouble("longitude"), out)
    return out[0]
}

suspend fun resolveSubjectLocation(spot: JSONObject, detail: suspend (String) -> JSONObject?, search: suspend () -> List<JSONObject>, now: Long = System.currentTimeMillis() / 1000L, enrichSaved: Boolean = false): SubjectResolution {
    // now is in epoch seconds, so expires_at is compared in seconds. Manual locations never
    // expire.
    spot.optJSONObject("subject_location")?.takeIf { validPosition(it) && (str(it, "source") == "manual" || it.optLong("expires_at") > now) }?.let { saved ->
        val selected = JSONObject(saved.toString()).apply {
            if (str(this, "name").isBlank()) put("name", str(spot, "subject"))
            if (str(this, "id").isBlank()) put("id", str(spot, "subject_place_id").ifBlank { "subject-${str(spot, "id")}" })
        }
        if (enrichSaved && str(saved, "source") != "manual" && str(spot, "subject_place_id").isNotBlank()) {
            try {
                // Fields are merged only within 100 m, so 80 m merges and 150 m keeps the copy
                // unchanged.
                detail(str(spot, "subject_place_id"))?.takeIf(::validPosition)?.let { enriched ->
                    if (positionDistance(selected, enriched) < 100f) {
                        listOf("name", "address", "source", "place_id").forEach { key -> if (str(enriched, key).isNotBlank()) selected.put(key, enriched[key]) }
                        if (enriched.has("coordinate_reference")) selected.put("coordinate_reference", enriched.getJSONObject("coordinate_reference"))
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing lets coroutine cancellation pass rather than counting it as a failed
                // lookup.
                throw e
            } catch (e: Exception) {
                // Enrichment is optional; keep the saved location as it is.
            }
        }
        return SubjectResolution(selected)
    }
    val exact = str(spot, "subject_place_id").takeIf(String::isNotBlank)?.let {
        try {
            detail(it)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    if (validPosition(exact)) return SubjectResolution(exact)
    // Without a valid spot position every valid result passes; otherwise results must lie within
    // 50 km. Duplicates collapse by id, or by "lat,lon" when id is blank.
    return SubjectResolution(candidates = search().filter { validPosition(it) && (!validPosition(spot) || positionDistance(spot, it) <= 50_000f) }.distinctBy { str(it, "id").ifBlank { "${it.optDouble("latitude")},${it.optDouble("longitude")}" } })
}
