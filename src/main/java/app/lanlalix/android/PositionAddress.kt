/*
 * Turns a JSON position into a readable address for a locale and keeps results in a short-lived
 * in-memory cache. resolve builds a cache key, returns a fresh cached value if there is one, and
 * otherwise calls lookup. On API 29+ it then converts Chinese text between Simplified and
 * Traditional script. lookup tries the AMap reverse geocoder first when its conditions hold, then
 * falls back to the platform Geocoder. Blank results are returned but not cached, so a failed
 * lookup is tried again on the next call.
 */
package app.lanlalix.android

import android.content.Context
import android.icu.text.Transliterator
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.SystemClock
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object PositionAddress {

    // Entries hold the elapsed-realtime timestamp and the resolved address.
    private val cache = ConcurrentHashMap<String, Pair<Long, String>>()

    /**
     * Drops every cached address at once. Otherwise an entry is ignored only when read after five
     * minutes, or removed when the 128-entry cap clears the whole map.
     */
    fun clear() = cache.clear()

    suspend fun resolve(
        context: Context,
        point: JSONObject,
        appLocale: Locale
    ): String {
        // The locale depends on both the point and the app locale, so the same coordinates can get
        // separate cache entries per language.
        val locale = AddressLanguage.locale(
            AddressLanguage.country(context, point),
            appLocale
        )
        // The key holds every input that can change the result. optDouble turns a missing
        // coordinate into NaN. For example, a point at 1.5, 2.0 gives a key ending in "|1.5|2.0".
        val key = listOf(
            locale.toLanguageTag(),
            useAmap(context),
            MapPrivacy.accepted(context),
            point.str("source"),
            point.str("city_key"),
            point.optDouble("latitude"),
            point.optDouble("longitude")
        ).joinToString("|")
        // Cached results stay valid for five minutes.
        cache[key]
            ?.takeIf { SystemClock.elapsedRealtime() - it.first < 300_000L }
            ?.let { return it.second }
        // Returns an empty string for invalid points and for points no geocoder could resolve.
        val raw = lookup(context, point, locale)
        val value =
            if (
                Build.VERSION.SDK_INT >= 29 &&
                locale.language == "zh"
            ) Transliterator.getInstance(
                when {
                    // Chinese locales with the Hant script or the TW, HK or MO region get
                    // Traditional text. Any other Chinese locale, such as zh-CN or plain zh, gets
                    // Traditional converted to Simplified.
                    locale.script == "Hant" ||
                        locale.country in listOf(
                            "TW",
                            "HK",
                            "MO"
                        ) -> "Simplified-Traditional"

                    else -> "Traditional-Simplified"
                }
            ).transliterate(raw)
            else raw
        if (value.isNotBlank()) {
            // At the cap, the whole map is cleared instead of evicting the oldest entry.
            // Concurrent callers can briefly push the size past 128.
            if (cache.size >= 128) cache.clear()
            cache[key] = SystemClock.elapsedRealtime() to value
        }
        return value
    }

    private suspend fun lookup(
        context: Context,
        point: JSONObject,
        locale: Locale
    ): String {
        // Invalid positions return before any SDK or Geocoder call is made.
        if (!validPosition(point)) return ""
        // AMap is used only with privacy accepted, at least one of the three AMap hints, and a zh
        // or en locale, the two languages set on the SDK below.
        if (
            MapPrivacy.accepted(context) &&
            (
                useAmap(context) ||
                    point.str("source") == "amap" ||
                    point.str("city_key").startsWith("CN|")
                ) &&
            locale.language in listOf("zh", "en")
        ) {
            val amap = try {
                // Runs the blocking SDK calls on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    // The privacy flags are set before the converter and search objects are
                    // created.
                    ServiceSettings.updatePrivacyShow(
                        context,
                        true,
                        true
                    )
                    ServiceSettings.updatePrivacyAgree(context, true)
                    ServiceSettings.getInstance().setLanguage(
                        if (locale.language == "zh") "zh-CN" else "en"
                    )
                    // The GPS coordinates are converted into the SDK's own coordinate system
                    // before the query.
                    val gcj = CoordinateConverter(context)
                        .from(CoordinateConverter.CoordType.GPS)
                        .coord(
                            LatLng(
                                point.getDouble("latitude"),
                                point.getDouble("longitude")
                            )
                        )
                        .convert()
                    // Searches within 100 meters of the converted point.
                    val query = RegeocodeQuery(
                        LatLonPoint(gcj.latitude, gcj.longitude),
                        100f,
                        "autonavi"
                    )
                    val value = GeocodeSearch(context)
                        .getFromLocation(query)
                        ?.formatAddress
                        .orEmpty()
                    if (
                        Build.VERSION.SDK_INT >= 29 &&
                        locale.language == "zh" &&
                        (
                            locale.script == "Hant" ||
                                locale.country in listOf(
                                    "TW",
                                    "HK",
                                    "MO"
                                )
                            )
                    ) {
                        Transliterator.getInstance(
                            "Simplified-Traditional"
                        ).transliterate(value)
                    } else {
                        value
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it can propagate. Any other exception becomes an
                // empty string, which falls through to the platform Geocoder.
                throw e
            } catch (e: Exception) {
                ""
            }
            // A blank AMap result falls through to the platform Geocoder.
            if (amap.isNotBlank()) return amap
        }
        if (!Geocoder.isPresent()) return ""
        val geocoder = Geocoder(context, locale)
        val rows =
            if (Build.VERSION.SDK_INT < 33) {
                withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocation(
                        point.getDouble("latitude"),
                        point.getDouble("longitude"),
                        1
                    ).orEmpty()
                }
            } else {
                suspendCancellableCoroutine { continuation ->
                    geocoder.getFromLocation(
                        point.getDouble("latitude"),
                        point.getDouble("longitude"),
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(
                                addresses: MutableList<Address>
                            ) {
                                // The isActive checks avoid resuming a continuation that has
                                // already been cancelled.
                                if (continuation.isActive) {
                                    continuation.resume(
                                        addresses.toList()
                                    )
                                }
                            }

                            override fun onError(errorMessage: String?) {
                                if (continuation.isActive) {
                                    // On error the caller gets an empty list, so lookup returns an
                                    // empty string.
                                    continuation.resume(emptyList())
                                }
                            }
                        }
                    )
                }
            }
        // Only the first match is used.
        val address = rows.firstOrNull() ?: return ""
        return listOf(
            address.thoroughfare?.let {
                listOfNotNull(address.subThoroughfare, it)
                    .joinToString(" ")
            },
            address.subLocality,
            address.locality,
            address.adminArea,
            address.countryName
        ).filterNotNull()
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" · ")
            .ifBlank { address.getAddressLine(0) }
            .orEmpty()
    }
}
