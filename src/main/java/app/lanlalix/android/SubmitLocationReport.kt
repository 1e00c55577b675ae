/*
 * Files a location issue for a spot from a picked point, with the point's nearest city key and a
 * manual source, then refreshes the model and calls onClose.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitLocationReport(
    context: Context,
    model: LanlaLixModel,
    spot: JSONObject,
    onClose: () -> Unit,
    value: MutableState<JSONObject?>,
    target: MutableState<String>,
    reason: MutableState<String>
) {
    // Throws IllegalStateException when no point has been picked.
    val point = checkNotNull(value.value)
    // Empty when no city is found near the point.
    val cityKey = Cities.nearest(context, point.getDouble("latitude"), point.getDouble("longitude"))?.str("key").orEmpty()
    // Moving the spot itself needs a known city for the new position.
    require(target.value != "spot" || cityKey.isNotBlank())
    // Other targets may be sent with an empty city key, and the spot id goes through segment
    // before it enters the path.
    model.repo.api.request(
        "/api/spots/${model.repo.segment(spot.str("id"))}/location-issues",
        "POST",
        json(
            "reason" to reason.value,
            "target" to target.value,
            "latitude" to point.getDouble("latitude"),
            "longitude" to point.getDouble("longitude"),
            "address" to point.str("address"),
            "city_key" to cityKey,
            "source" to "manual"
        )
    )
    model.changed()
    onClose()
}
