/*
 * Sends a corrected position for a location issue as a PUT. The body carries the issue's version,
 * the edited point's latitude and longitude, the address, the city key and the note as reason.
 * Then the model is refreshed and onClose is called.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitLocationIssueCorrection(
    model: LanlaLixModel,
    onClose: () -> Unit,
    issue: MutableState<JSONObject>,
    value: MutableState<JSONObject>,
    address: MutableState<String>,
    city: MutableState<String>,
    note: MutableState<String>
) {
    model.repo.api.request(
        "/api/location-issues/${issue.value.get("id")}/correction",
        "PUT",
        json(
            "version" to issue.value.getInt("version"),
            "latitude" to value.value.getDouble("latitude"),
            "longitude" to value.value.getDouble("longitude"),
            "address" to address.value,
            "city_key" to city.value,
            "reason" to note.value
        )
    )
    model.changed()
    onClose()
}
