/*
 * Closes a location issue without approving it, sending its version and the note as reason, then
 * refreshes the model and calls onClose.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun closeLocationIssue(
    model: LanlaLixModel,
    onClose: () -> Unit,
    issue: MutableState<JSONObject>,
    note: MutableState<String>
) {
    model.repo.api.request(
        "/api/location-issues/${issue.value.get("id")}/close",
        "POST",
        json("version" to issue.value.getInt("version"), "approve" to false, "reason" to note.value)
    )
    model.changed()
    onClose()
}
