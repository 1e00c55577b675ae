/*
 * Loads a bundled city catalog and a display-name table from assets on first use and keeps them
 * cached, guarded by a lock on this object. Each record gets a "key" field of country plus
 * normalized name. Search, name lookup and display-name resolution all match on that key. search
 * also caches each city's normalized alias list in a concurrent map under the key. nearest picks
 * the closest record by a flat-plane approximation.
 */
package app.lanlalix.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos

object Cities {
    /**
     * Matches combining marks, which NFD splits off from accented letters.
     */
    private val accents = Regex("\\p{M}")
    private val aliases = ConcurrentHashMap<String, List<String>>()
    private var records: List<JSONObject>? = null
    private var names: JSONObject? = null

    /**
     * Lowercases, decomposes, strips the marks, then trims, so "  São Paulo " becomes "sao paulo".
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(accents, "").trim()

    fun all(context: Context): List<JSONObject> {
        synchronized(this) {
            records?.let { return it }
            // Only the first call reads and parses the asset. Holding the lock stops two threads
            // from parsing it twice.
            val text = context.assets.open("CityCatalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val array = JSONArray(text)
            // Mutates each parsed object in place. Country "BR" with name "São Paulo" gets key
            // "BR|sao paulo". The country part is not normalized.
            return List(array.length()) { index ->
                array.getJSONObject(index).also { item ->
                    item.put("key", item.getString("country") + "|" + normalize(item.getString("name")))
                }
            }.also { records = it }
        }
    }

    fun search(context: Context, query: String): List<JSONObject> {
        val cities = all(context)
        val normalized = normalize(query)
        // A blank query returns the first 12 records in catalog order.
        if (normalized.isBlank()) return cities.take(12)
        // Exact alias matches come first, followed by prefix matches.
        val exact = cities.filter { city ->
            aliases.getOrPut(city.getString("key")) { city.strings("aliases").map(::normalize) }.any { alias -> alias == normalized }
        }
        val fuzzy = cities.filter { city ->
            aliases.getOrPut(city.getString("key")) { city.strings("aliases").map(::normalize) }.any { alias -> alias.startsWith(normalized) }
        }
        // The prefix list also contains the exact matches. distinctBy keeps each key's first
        // occurrence, so exact matches stay ahead; the result is capped at 20.
        return (exact + fuzzy).distinctBy { it.getString("key") }.take(20)
    }

    fun name(context: Context, key: String): String {
        val locale = AndroidLanguages.locale(context)
        val localized = synchronized(this) {
            names ?: JSONObject(context.assets.open("CityDisplayNames.json").bufferedReader(Charsets.UTF_8).use { it.readText() }).also { names = it }
        }
        // Rebuilds the key canonically, so "br|São Paulo" becomes "BR|sao paulo".
        val country = key.substringBefore('|').uppercase()
        val normalizedKey = normalize(key.substringAfter('|'))
        val canonical = "$country|$normalizedKey"
        // If the display table lacks this key, the catalog is searched for a same-country city
        // whose name or alias normalizes to it.
        val resolvedKey = if (localized.optJSONObject("keys")?.has(canonical) == true) {
            canonical
        } else {
            all(context).firstOrNull { it.str("country") == country && (normalize(it.str("name")) == normalizedKey || it.strings("aliases").any { alias -> normalize(alias) == normalizedKey }) }?.str("key")
                ?: canonical
        }
        // Two-step lookup: "keys" maps a city key to an entry id inside "names".
        val entry = localized.optJSONObject("names")?.optJSONObject(localized.optJSONObject("keys")?.str(resolvedKey).orEmpty())
        // Fallback order: locale label, cached native name, English entry, raw-key catalog name,
        // then the text after '|'.
        return cityLocalizedLabel(entry, locale)
            ?: NativeCityNames.cached(context, resolvedKey, locale)
            ?: entry?.str("en")?.takeIf { it.isNotBlank() }
            ?: all(context).firstOrNull { it.str("key") == key }?.str("name")
            ?: key.substringAfter('|')
    }

    /**
     * Asks NativeCityNames to resolve a localized name when the bundled display names
     * have no label for the current locale.
     */
    suspend fun resolveDisplayName(context: Context, key: String) {
        val locale = AndroidLanguages.locale(context)
        val country = key.substringBefore('|').uppercase()
        val normalizedKey = normalize(key.substringAfter('|'))
        val canonical = "$country|$normalizedKey"
        // Called for its side effect of loading the display table; the returned name is discarded.
        name(context, canonical)
        val names = Cities.names
        val localizedRecord = names?.optJSONObject("names")?.optJSONObject(names.optJSONObject("keys")?.str(canonical).orEmpty())
        if (cityLocalizedLabel(localizedRecord, locale) != null) return
        // Returns without resolving when no record's stored key equals the canonical key.
        val city = all(context).firstOrNull { it.str("key") == canonical } ?: return
        NativeCityNames.resolve(context, canonical, city, locale)
    }

    /**
     * Returns the catalog city closest to the given coordinates, with longitude
     * differences scaled by the cosine of the latitude.
     */
    @Throws(JSONException::class)
    fun nearest(context: Context, latitude: Double, longitude: Double): JSONObject? =
        all(context).minByOrNull { city ->
            val y = city.getDouble("latitude") - latitude
            // At 60° latitude, cos is 0.5, so a 1° longitude gap weighs like 0.5° of latitude.
            val x = (city.getDouble("longitude") - longitude) * cos(Math.toRadians(latitude))
            // Squared distance is enough for ranking, so no square root is taken.
            x * x + y * y
        }
}
