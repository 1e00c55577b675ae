/*
 * Approves or rejects a location issue according to apply, sending its version and the note as
 * reason, then refreshes the model and calls onClose.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitLocationIssueDecision(
    model: LanlaLixModel,
    apply: Boolean,
    onClose: () -> Unit,
    issue: MutableState<JSONObject>,
    note: MutableState<String>
) {
    // Issues without a target are decided through the moderation endpoint.
    val admin = issue.value.str("target").isBlank()
    val path = if (admin) {
        "/api/moderation/location-issues/${issue.value.get("id")}"
    } else {
        "/api/location-issues/${issue.value.get("id")}/decision"
    }
    // Both paths get the same body, with apply sent as the approve flag; for example, apply false
    // sends approve false.
    model.repo.api.request(
        path,
        "POST",
        json("version" to issue.value.getInt("version"), "approve" to apply, "reason" to note.value)
    )
    model.changed()
    onClose()
}
