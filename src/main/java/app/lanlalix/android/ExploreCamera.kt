package app.lanlalix.android

import android.location.Location
import org.json.JSONObject

// Builds the map camera for a city: frames the valid, distinct spots (plus the optional
// position), or falls back to the city's own coordinates when there are none.
fun exploreCamera(key: String, city: JSONObject, spots: List<JSONObject>, position: JSONObject? = null): MapIntent {
    val candidates = (spots + listOfNotNull(position)).filter {
        // optDouble yields NaN for a missing or non-numeric coordinate, and NaN fails both range
        // checks, so such entries are dropped here.
        it.optDouble("latitude") in -90.0..90.0 && it.optDouble("longitude") in -180.0..180.0
    }.distinctBy { it.optDouble("latitude") to it.optDouble("longitude") }
    if (candidates.isEmpty()) {
        // A city without latitude falls back to a zoom-2 world view. A city with latitude gets
        // zoom 12 on its coordinates.
        return MapIntent(key, city.optDouble("latitude", 25.0), city.optDouble("longitude", 15.0), if (city.has("latitude")) 12f else 2f)
    }
    // A lone point would give a zero-size frame, so it is centred at zoom 15 instead.
    if (candidates.size == 1) return MapIntent(key, candidates[0].getDouble("latitude"), candidates[0].getDouble("longitude"), 15f)
    val south = candidates.minOf { it.getDouble("latitude") }
    val north = candidates.maxOf { it.getDouble("latitude") }
    val west = candidates.minOf { it.getDouble("longitude") }
    val east = candidates.maxOf { it.getDouble("longitude") }
    // Points almost on top of each other: zoom in on their centre instead of fitting a frame.
    if (north - south < 0.0008 && east - west < 0.0008) return MapIntent(key, (south + north) / 2, (west + east) / 2, 16f)
    return MapIntent(key, (south + north) / 2, (west + east) / 2, 12f, MapFrame(south, west, north, east))
}

// Returns the position only if it lies within 60 km of the city's coordinates.
fun explorePosition(city: JSONObject, position: JSONObject?): JSONObject? {
    // A missing city coordinate reads as NaN, so there is nothing to measure from.
    if (position == null || !city.optDouble("latitude").isFinite() || !city.optDouble("longitude").isFinite()) return null
    val distance = FloatArray(1)
    Location.distanceBetween(position.optDouble("latitude"), position.optDouble("longitude"), city.optDouble("latitude"), city.optDouble("longitude"), distance)
    return position.takeIf { distance[0] < 60_000f }
}
