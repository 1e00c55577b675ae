/*
 * Fetches and caches locale-specific city names from a caller-supplied lookup or from reverse
 * geocoding the city's coordinates. Names are kept in an observable in-memory map and a private
 * preferences file, both keyed by locale tag plus city key. resolve skips names already stored,
 * lookups still running and recently failed lookups. Any failure blocks retries for one minute.
 */
package app.lanlalix.android

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object NativeCityNames {
  private val labels = mutableStateMapOf<String, String>()
  /**
   * Ids whose lookup is running, so an overlapping resolve call for the same id returns at once.
   */
  private val inFlight = mutableSetOf<String>()
  // Earliest elapsed-realtime at which a failed lookup may be retried.
  private val failures = mutableMapOf<String, Long>()

  private fun id(key: String, locale: Locale) = "${locale.toLanguageTag()}|$key"

  fun cached(context: Context, key: String, locale: Locale): String? {
    val id = id(key, locale)
    return labels[id]
      ?: context.getSharedPreferences("city-display-names", Context.MODE_PRIVATE)
        .getString(id, null)
  }

  suspend fun resolve(
    context: Context,
    key: String,
    city: JSONObject,
    locale: Locale,
    lookup: (suspend () -> String?)? = null
  ) {
    val id = id(key, locale)
    if (cached(context, key, locale) != null || id in inFlight) return
    if ((failures[id] ?: 0L) > SystemClock.elapsedRealtime()) return
    // Without a lookup, a device with no geocoder backend returns without recording a failure.
    if (lookup == null && !Geocoder.isPresent()) return
    inFlight += id
    try {
      // A lookup that runs past 8 seconds yields null and counts as a failure, as do blank names
      // and names over 120 characters after trimming.
      val name = withTimeoutOrNull(8_000) {
        if (lookup != null) lookup() else geocode(context, city, locale)
      }?.trim()?.takeIf { it.isNotBlank() && it.length <= 120 }
      if (name == null) {
        failures[id] = SystemClock.elapsedRealtime() + 60_000
        return
      }
      val preferences = context.getSharedPreferences("city-display-names", Context.MODE_PRIVATE)
      // Once the file holds 500 or more entries, both stores are emptied before the new name is
      // added, which bounds their size.
      if (preferences.all.size >= 500) {
        preferences.edit().clear().apply()
        labels.clear()
      }
      preferences.edit().putString(id, name).apply()
      labels[id] = name
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      failures[id] = SystemClock.elapsedRealtime() + 60_000
    } finally {
      inFlight -= id
    }
  }

  internal suspend fun geocode(context: Context, city: JSONObject, locale: Locale): String? {
    val geocoder = Geocoder(context, locale)
    // On API 33 and later the listener form is used, and an error resumes with an empty list, so
    // the result is null.
    val found = if (Build.VERSION.SDK_INT >= 33) suspendCancellableCoroutine { continuation ->
      geocoder.getFromLocation(
        city.getDouble("latitude"),
        city.getDouble("longitude"),
        1,
        object : Geocoder.GeocodeListener {
          override fun onGeocode(addresses: MutableList<Address>) {
            if (continuation.isActive) continuation.resume(addresses.toList())
          }

          override fun onError(errorMessage: String?) {
            if (continuation.isActive) continuation.resume(emptyList())
          }
        }
      )
    } else withContext(Dispatchers.IO) {
      @Suppress("DEPRECATION")
      geocoder.getFromLocation(
        city.getDouble("latitude"),
        city.getDouble("longitude"),
        1
      ).orEmpty()
    }
    val address = found.firstOrNull() ?: return null
    // An address whose country code differs from the city's country field is rejected.
    if (!address.countryCode.equals(city.str("country"), ignoreCase = true)) return null
    return listOfNotNull(address.locality, address.subAdminArea, address.adminArea)
      .firstOrNull { it.isNotBlank() }
  }
}
