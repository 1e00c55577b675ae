/*
 * Sends a draft after the legality check, first creating any not-yet-created new spot and pointing
 * the draft at it. The draft is saved before it is submitted, and it is deleted locally only when
 * the receipt's approval is pending or approved.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitDraftFlow(
    model: LanlaLixModel,
    store: DraftStore,
    draftState: MutableState<JSONObject>,
    submissionSentState: MutableState<Boolean>,
) {
    model.repo.ensureLegal()
    val newSpot = draftState.value.optJSONObject("new_spot")
    // The _created flag is saved with the draft, so a retry after a later failure does not create
    // the spot a second time.
    if (newSpot != null && !newSpot.optBoolean("_created")) {
        val created = model.repo.createSpot(newSpot)
        newSpot.put("_created", true).put("name", created.str("name"))
        val updated = JSONObject(draftState.value.toString())
            .put("new_spot", newSpot)
            .put("spot_id", created.str("id"))
            .put("spot_name", created.str("name"))
        draftState.value = store.save(updated)
    }
    draftState.value = store.save(draftState.value)
    val receipt = model.repo.submitDraft(draftState.value)
    check(receipt.str("approval") in listOf("pending", "approved"))
    store.delete(draftState.value)
    model.changed()
    submissionSentState.value = true
}
