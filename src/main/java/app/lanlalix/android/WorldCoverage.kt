/*
 * Derives city and country counts from coverage rows for a label; countries come from the
 * deduplicated city list.
 */
package app.lanlalix.android

import android.content.Context
import org.json.JSONObject

object WorldCoverage {
  /** Rows with a city key and valid coordinates, one per city key. */
  fun cities(rows: List<JSONObject>): List<JSONObject> =
    rows.filter { it.str("city_key").isNotBlank() && it.optDouble("latitude").isFinite() && it.optDouble("longitude").isFinite() && it.optDouble("latitude") in -90.0..90.0 && it.optDouble("longitude") in -180.0..180.0 }.distinctBy { it.str("city_key") }
  /**
   * Country is the uppercased text before '|', so "fr|paris" counts as FR; non-two-letter codes
   * and ZZ are dropped.
   */
  fun countries(rows: List<JSONObject>): Int = cities(rows).map { it.str("city_key").substringBefore('|').uppercase() }.filter { it.matches(Regex("[A-Z]{2}")) && it != "ZZ" }.distinct().size
  /**
   * The template receives the country count first, then the city count.
   */
  fun label(context: Context, rows: List<JSONObject>): String = String.format(copy(context, "world.coverage"), countries(rows), cities(rows).size)
}
