/*
 * Deletes the current draft from the store, notifies the model, then closes, in that order.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun deleteDraftAndClose(
    store: DraftStore,
    model: LanlaLixModel,
    onClose: () -> Unit,
    draftState: MutableState<JSONObject>,
) {
    store.delete(draftState.value)
    model.changed()
    onClose()
}
