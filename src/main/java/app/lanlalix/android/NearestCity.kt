/*
 * Finds the city nearest to a record's latitude and longitude fields.
 */
package app.lanlalix.android

import android.content.Context
import org.json.JSONObject

internal suspend fun nearestCity(context: Context, result: JSONObject) = Cities.nearest(
    context,
    result.getDouble("latitude"),
    result.getDouble("longitude")
)
