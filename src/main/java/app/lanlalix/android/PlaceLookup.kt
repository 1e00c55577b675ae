/*
 * Searches places by text and fetches one place by id, through either Google Places or Amap POI
 * search, and returns each hit as a JSONObject with the same keys. The caller picks the provider
 * for search with the amap flag; detail picks it from the "amap:" id prefix that search assigns to
 * Amap results. Amap requests first check map privacy consent and run their blocking calls on
 * Dispatchers.IO, while Google requests are awaited with awaitResult. Amap coordinates are
 * converted with mapWgs, and the raw GCJ-02 pair is kept under coordinate_reference.
 */
package app.lanlalix.android

import android.content.Context
import android.content.pm.PackageManager
import android.icu.text.Transliterator
import android.os.Build

import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.poisearch.PoiSearch

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.CircularBounds
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.api.net.SearchByTextRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object PlaceLookup {
    /**
     * Used by both text search and fetch; serialize reads exactly these four fields.
     */
    private val fields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.FORMATTED_ADDRESS, Place.Field.LOCATION)
    /**
     * Only the Amap path needs consent. If it has not been accepted, consent is requested and the
     * call fails with DraftFailure instead of returning an empty list.
     */
    private fun requireConsent(context: Context, amap: Boolean) {
        if (amap && !MapPrivacy.accepted(context)) {
            MapPrivacy.request()
            throw DraftFailure("android.map_search_disabled")
        }
    }
    private fun google(context: Context): PlacesClient {
        // The key comes from manifest meta-data; a missing entry becomes an empty string.
        val key = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("com.google.android.geo.API_KEY").orEmpty()
        // Runs on every call and uses the device's first configured locale.
        Places.initializeWithNewPlacesApiEnabled(context.applicationContext, key, context.resources.configuration.locales[0])
        return Places.createClient(context)
    }
    /**
     * Returns null for a place without a location, so mapNotNull drops it; the id is written under
     * both id and place_id.
     */
    private fun serialize(place: Place): JSONObject? = place.location?.let {
        json("id" to place.id, "place_id" to place.id, "name" to place.displayName,
            "address" to place.formattedAddress, "latitude" to it.latitude,
            "longitude" to it.longitude, "source" to "google")
    }
    suspend fun search(context: Context, query: String, amap: Boolean, center: JSONObject): List<JSONObject> {
        requireConsent(context, amap)
        // The consent check runs first, so a consent failure takes precedence over a blank query.
        require(query.isNotBlank())
        if (!amap) {
            // Biases results toward a 50,000 m circle around center, capped at 8 results; missing
            // coordinates fall back to 0,0.
            val request = SearchByTextRequest.builder(query, fields)
                .setLocationBias(CircularBounds.newInstance(
                    LatLng(center.optDouble("latitude", 0.0), center.optDouble("longitude", 0.0)), 50_000.0))
                .setMaxResultCount(8).build()
            return google(context).searchByText(request).awaitResult().places.mapNotNull(::serialize)
        }
        return withContext(Dispatchers.IO) {
            // The Amap privacy flags are set before every PoiSearch is built.
            ServiceSettings.updatePrivacyShow(context, true, true); ServiceSettings.updatePrivacyAgree(context, true)
            // The ICU Transliterator API exists only from API 29, so older devices send the query
            // unchanged.
            val normalized = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Transliterator.getInstance("Traditional-Simplified").transliterate(query) else query
            // With empty type and city and cityLimit off, results are not restricted to a city;
            // this asks for the first page of 8.
            val amapQuery = PoiSearch.Query(normalized, "", ""); amapQuery.pageSize = 8; amapQuery.pageNum = 0
            amapQuery.cityLimit = false
            val result = PoiSearch(context, amapQuery).searchPOI()
            result?.pois.orEmpty().mapNotNull { poi ->
                poi.latLonPoint?.let { point ->
                    // Amap reports GCJ-02 coordinates; convert them and keep the originals as a reference.
                    val wgs = mapWgs(context, point.latitude, point.longitude)
                    // Skips blank parts and exact repeats, for example when the city name equals
                    // the province name.
                    val address = listOf(poi.provinceName, poi.cityName, poi.adName, poi.snippet)
                        .filter { !it.isNullOrBlank() }.distinct().joinToString(" ")
                    // The amap: prefix is what lets detail send this id back to Amap.
                    json("id" to "amap:${poi.poiId}", "place_id" to "amap:${poi.poiId}", "name" to poi.title,
                        "address" to address, "latitude" to wgs.first, "longitude" to wgs.second, "source" to "amap",
                        "coordinate_reference" to json("source" to "amap_place", "crs" to "gcj02",
                            "latitude" to point.latitude, "longitude" to point.longitude))
                }
            }
        }
    }
    suspend fun detail(context: Context, id: String): JSONObject? {
        requireConsent(context, id.startsWith("amap:"))
        if (!id.startsWith("amap:")) return serialize(google(context).fetchPlace(FetchPlaceRequest.newInstance(id, fields)).awaitResult().place)
        return withContext(Dispatchers.IO) {
            ServiceSettings.updatePrivacyShow(context, true, true); ServiceSettings.updatePrivacyAgree(context, true)
            // Strips the prefix before lookup; an unknown id returns null.
            val poi = PoiSearch(context, null).searchPOIId(id.removePrefix("amap:")) ?: return@withContext null
            poi.latLonPoint?.let {
                val wgs = mapWgs(context, it.latitude, it.longitude)
                val address = listOf(poi.provinceName, poi.cityName, poi.adName, poi.snippet)
                    .filter { !it.isNullOrBlank() }.distinct().joinToString(" ")
                json("id" to id, "place_id" to id, "name" to poi.title, "address" to address,
                    "latitude" to wgs.first, "longitude" to wgs.second, "source" to "amap",
                    "coordinate_reference" to json("source" to "amap_place", "crs" to "gcj02",
                        "latitude" to it.latitude, "longitude" to it.longitude))
            }
        }
    }
}
