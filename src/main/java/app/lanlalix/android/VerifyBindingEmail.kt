/*
 * Sends the emailed code for the current binding and then clears it. It then fetches the binding's
 * status into status and switches phase to preview, all inside a suspend lambda.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun LanlaLixModel.verifyBindingEmail(id: MutableState<String>, code: MutableState<String>, status: MutableState<JSONObject>, phase: MutableState<String>) {
    repo.api.request("/api/account/bindings/${repo.segment(id.value)}/verify-email", "POST", json("code" to code.value))
    // The code is cleared only after verification succeeds; if that request throws, the code,
    // status and phase stay unchanged.
    code.value = ""
    status.value = repo.api.request("/api/account/bindings/${repo.segment(id.value)}")
    phase.value = "preview"
}

/** Sends the emailed code, then shows the preview. */
internal fun verifyEmailCode(model: LanlaLixModel, id: MutableState<String>, code: MutableState<String>, status: MutableState<JSONObject>, phase: MutableState<String>): suspend () -> Unit =
    { model.verifyBindingEmail(id, code, status, phase) }
