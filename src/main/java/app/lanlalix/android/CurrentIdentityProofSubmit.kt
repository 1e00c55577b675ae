/*
 * Proves that the user controls the current identity, by the method named in the method state.
 * Apple only creates a web attempt, stores its id and opens verification; its proof comes later
 * from awaitAppleProof. Email and Google post credentials at once and pass the returned proof to
 * onProof. Request errors are not caught here and reach the caller.
 */
package app.lanlalix.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun currentIdentityProofSubmit(
    model: LanlaLixModel,
    context: Context,
    activity: Activity?,
    onProof: (String) -> Unit,
    method: MutableState<String>,
    appleAttempt: MutableState<String>,
    password: MutableState<String>,
) {
    if (method.value == "apple") {
        val attempt = model.repo.api.request(
            "/api/account/binding-proofs/apple-web",
            method = "POST",
        )
        // The poll in awaitAppleProof reads this id to build its request paths.
        appleAttempt.value = attempt.getString("id")
        openAppleVerification(context, attempt)
        return
    }
    val body = json("method" to method.value)
    if (method.value == "email") {
        body.put("password", password.value)
    } else {
        val challenge = model.repo.challenge()
        body.put("challenge_id", challenge.str("id"))
        // A null activity throws IllegalArgumentException here, after the challenge is fetched but
        // before any proof request is sent.
        val current = requireNotNull(activity)
        val token = googleIdentity(current, challenge.str("nonce"))
        body.put("identity_token", token)
    }
    val proof = model.repo.api.request(
        "/api/account/binding-proofs", method = "POST", body = body,
    )
    password.value = ""
    onProof(proof.getString("proof"))
}

/** Proves the current identity by password or Google, or starts Apple's step. */
internal fun submitCurrentProof(
    model: LanlaLixModel, context: Context, activity: Activity?, onProof: (String) -> Unit, method: MutableState<String>,
    attempt: MutableState<String>, password: MutableState<String>,
): suspend () -> Unit = { currentIdentityProofSubmit(model, context, activity, onProof, method, attempt, password) }
