package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun LanlaLixModel.ownerHandoffTransfer(token: String, target: MutableState<JSONObject?>, open: MutableState<Boolean>) {
    repo.api.request("/api/account/transfer-ownership", "POST", json("proof" to token, "target_id" to target.value!!.str("id")))
    signedIn(repo.me())
    changed()
    // Reset only after the transfer and profile refresh both succeed.
    open.value = false
    target.value = null
}

/** Hands ownership to [target] with the proof, then clears the target and closes the dialog. */
internal fun completeHandoffAction(model: LanlaLixModel, proof: String, target: JSONObject?, setTarget: (JSONObject?) -> Unit, setOpen: (Boolean) -> Unit): suspend () -> Unit =
    { model.ownerHandoffTransfer(proof, forward({ target }, setTarget), forward({ true }, setOpen)) }
