/*
 * Runs a place search for a spot, reading the amap flag's value once per call.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Searches for "<city> <subject>", leaving out blank parts.
suspend fun subjectPositionSearch(
    context: Context,
    city: String,
    spot: JSONObject,
    amap: MutableState<Boolean>,
): List<JSONObject> {
    // City "Lyon" with a blank subject gives "Lyon"; if both are blank, the query is empty.
    val query = listOf(city, spot.str("subject")).filter { it.isNotBlank() }.joinToString(" ")
    return PlaceLookup.search(context, query, amap.value, spot)
}
