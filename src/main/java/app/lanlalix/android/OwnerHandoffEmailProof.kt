/*
 * Trades the owner's password for a server proof scoped to the ownership transfer, then clears the
 * password and ends the verifying state.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState

internal suspend fun LanlaLixModel.ownerHandoffEmailProof(
    password: MutableState<String>,
    proof: MutableState<String>,
    emailVerifying: MutableState<Boolean>,
) {
    val response = repo.api.request(
        "/api/auth/email/proof",
        "POST",
        json("password" to password.value, "purpose" to "transfer"),
    )
    // If the response has no proof, getString throws, which leaves the password and emailVerifying
    // unchanged.
    proof.value = response.getString("proof")
    password.value = ""
    emailVerifying.value = false
}

/** Verifies the owner by password; the proof goes to [onProof] and [verifying] closes the dialog. */
internal fun emailOwnerHandoffAction(model: LanlaLixModel, password: String, onProof: (String) -> Unit, verifying: (Boolean) -> Unit): suspend () -> Unit =
    { model.ownerHandoffEmailProof(androidx.compose.runtime.mutableStateOf(password), forward({ "" }, onProof), forward({ true }, verifying)) }
