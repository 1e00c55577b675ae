/*
 * Wraps the last binding step in a suspend lambda that confirms the previewed binding, hands the
 * result to signedIn, and then calls changed and onClose in that order.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun LanlaLixModel.confirmBinding(onClose: () -> Unit, status: MutableState<JSONObject>, id: MutableState<String>) {
    val target = status.value.getJSONObject("target")
    // The target id comes from the target object in status; getJSONObject and getString throw if a
    // key is missing, which skips the later steps.
    signedIn(repo.confirmIdentityBinding(id.value, target.getString("id"), status.value.str("retired_user_id")))
    changed()
    onClose()
}

/** Confirms the previewed binding and signs in to the account it keeps. */
internal fun confirmBinding(model: LanlaLixModel, onClose: () -> Unit, status: MutableState<JSONObject>, id: MutableState<String>): suspend () -> Unit =
    { model.confirmBinding(onClose, status, id) }
