/*
 * Proves ownership for a transfer by signing in with Google against a server challenge's nonce. It
 * then posts the identity token with the challenge id and stores the returned proof.
 */
package app.lanlalix.android

import android.app.Activity
import androidx.compose.runtime.MutableState

internal suspend fun LanlaLixModel.ownerHandoffGoogleProof(activity: Activity?, proof: MutableState<String>) {
    val challenge = repo.challenge()
    // If the activity is null, requireNotNull throws here, after the challenge has already been
    // requested.
    val identity = googleIdentity(requireNotNull(activity), challenge.getString("nonce"))
    val response = repo.api.request("/api/auth/google/proof", "POST", json("challenge_id" to challenge.str("id"), "identity_token" to identity, "purpose" to "transfer"))
    proof.value = response.getString("proof")
}

/** Verifies the owner with Google; the proof goes to [onProof]. */
internal fun googleOwnerHandoffAction(model: LanlaLixModel, activity: Activity?, onProof: (String) -> Unit): suspend () -> Unit =
    { model.ownerHandoffGoogleProof(activity, forward({ "" }, onProof)) }
