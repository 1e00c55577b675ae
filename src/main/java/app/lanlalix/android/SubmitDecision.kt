/*
 * Posts the approve or reject choice set by ApproveAction or RejectAction, then clears the pending
 * row.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitDecision(model: LanlaLixModel, row: JSONObject, approval: MutableState<String>, reviewReason: MutableState<String>, deciding: MutableState<JSONObject?>) {
    // Sends the row's version with the choice, and the id goes through segment before it enters
    // the path.
    model.repo.api.request("/api/moderation/city-manager-applications/${model.repo.segment(row.str("id"))}/decision", "POST", json("version" to row.optInt("version"), "approval" to approval.value, "reason" to reviewReason.value.trim()))
    // Runs only if the request returns normally, so a thrown error leaves the row pending.
    deciding.value = null
    model.changed()
}
