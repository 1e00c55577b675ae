/*
 * Starts binding a provider by building a payload with the proof, posting it and keeping the
 * returned id. It then clears the secrets held in state and moves phase to that provider's next
 * step. Email goes on to the code entry, Apple to waiting after its page opens, and any other
 * provider straight to the preview.
 */
package app.lanlalix.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun LanlaLixModel.submitBinding(
    provider: String,
    activity: Activity?,
    context: Context,
    proof: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    id: MutableState<String>,
    repeated: MutableState<String>,
    phase: MutableState<String>,
    status: MutableState<JSONObject>,
) {
    val payload = json("provider" to provider, "proof" to proof.value)
    // Only email sends credentials; the puts can be chained because put returns the same object.
    if (provider == "email") payload.put("email", email.value).put("password", password.value)
    if (provider == "google") {
        // Google needs a fresh challenge: its nonce goes into the Google identity request, and its
        // id is sent alongside the resulting token.
        val challenge = repo.challenge()
        payload.put("challenge_id", challenge.str("id"))
        // When activity is null, requireNotNull throws before anything is posted.
        payload.put("identity_token", requireNotNull(activity).googleIdentity(challenge.str("nonce")))
    }
    val started = repo.api.request("/api/account/bindings", "POST", payload)
    id.value = started.getString("id")
    // These fields are cleared only after the POST succeeds, so a failed request keeps the entered
    // values.
    proof.value = ""
    password.value = ""; repeated.value = ""
    if (provider == "apple") {
        phase.value = "waiting"
        context.openAppleVerification(started)
    } else if (provider == "email") {
        phase.value = "code"
    } else {
        status.value = repo.api.request("/api/account/bindings/${repo.segment(id.value)}")
        phase.value = "preview"
    }
}

/** Starts binding [provider] with the proof: email waits for its code, Apple for its page, Google shows the preview. */
internal fun startBinding(
    model: LanlaLixModel, provider: String, activity: Activity?, context: Context, proof: MutableState<String>,
    email: MutableState<String>, password: MutableState<String>, id: MutableState<String>, repeated: MutableState<String>,
    phase: MutableState<String>, status: MutableState<JSONObject>,
): suspend () -> Unit = { model.submitBinding(provider, activity, context, proof, email, password, id, repeated, phase, status) }
