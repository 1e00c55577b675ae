/*
 * Posts a request with the chosen city key and trimmed reason, then resets the form for the next
 * request.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun submitRequest(model: LanlaLixModel, path: String, requestId: MutableState<String>, chosen: MutableState<String>, reason: MutableState<String>) {
    model.repo.api.request(path, "POST", json("id" to requestId.value, "city_key" to chosen.value, "reason" to reason.value.trim()))
    reason.value = ""
    // A fresh random id replaces the one just sent, and this runs only if the request returns
    // without throwing.
    requestId.value = UUID.randomUUID().toString()
    model.changed()
}
