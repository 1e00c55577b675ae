/*
 * Completes a verified Apple action. A transfer is confirmed directly and yields a proof for
 * onProof. Link and other purposes are confirmed against the action's target id, then switch the
 * signed-in state. appleAccountLinkConfirm feeds plain values and callbacks into the state-based
 * version through forward.
 */
package app.lanlalix.android

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun LanlaLixModel.appleAccountFinish(
    purpose: String,
    onProof: ((String) -> Unit)?,
    onClose: () -> Unit,
    context: Context,
    idState: MutableState<String>,
    state: MutableState<JSONObject>,
) {
    // A transfer never reads the action's target, so it works before state holds one.
    if (purpose == "transfer") {
        val receipt = repo.api.request(
            "/api/account/apple-actions/${repo.segment(idState.value)}/confirm",
            method = "POST",
            body = json("confirm" to true, "proof_purpose" to "transfer")
        )
        onProof?.invoke(receipt.getString("proof"))
        onClose()
        return
    }
    // A missing target or id throws here, before anything is confirmed.
    val target = state.value.getJSONObject("target").getString("id")
    val result = repo.confirmAppleAction(idState.value, target, purpose)
    if (purpose == "link") {
        signedIn(result)
        // The toast text depends on whether a draft transfer is still pending after signing in.
        val message = if (repo.drafts.transferPending) {
            copy(context, "android.link_draft_retry")
        } else {
            copy(context, "android.link_success")
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } else signedInAfterDeletion()
    onClose()
}

/** Confirms the verified Apple action [id]; [clearId] and [reset] end its polling. */
internal suspend fun appleAccountLinkConfirm(
    purpose: String, model: LanlaLixModel, onProof: ((String) -> Unit)?, onClose: () -> Unit, context: Context,
    id: String, action: JSONObject, clearId: () -> Unit, reset: () -> Unit,
) {
    // The setter lambdas ignore the written value and only call clearId or reset.
    model.appleAccountFinish(purpose, onProof, onClose, context, forward({ id }, { clearId() }), forward({ action }, { reset() }))
    // reset runs only when confirmation returns normally; a thrown error skips it.
    reset()
}
