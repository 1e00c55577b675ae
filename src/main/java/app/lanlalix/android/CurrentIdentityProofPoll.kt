/*
 * Polls the server every two seconds for the Apple binding attempt whose id sits in the attempt
 * state. Once it reports verified, it fetches a proof and hands it to onProof. A failed state or
 * any request error ends polling, writes a message into the failure state and clears the attempt
 * id.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun currentIdentityProofPoll(
    model: LanlaLixModel,
    onProof: (String) -> Unit,
    appleAttempt: MutableState<String>,
    password: MutableState<String>,
    failure: MutableState<String>,
) {
    try {
        // Poll the Apple binding attempt until it is verified or has failed.
        while (true) {
            val current = model.repo.api.request(
                "/api/account/bindings/${model.repo.segment(appleAttempt.value)}",
            )
            // Any other state, including a missing one, keeps the loop polling.
            when (current.str("state")) {
                "verified" -> break
                "failed" -> {
                    failure.value = bindingError(current.str("error"))
                    appleAttempt.value = ""
                    return
                }
            }
            delay(2_000)
        }
        val proof = model.repo.api.request(
            "/api/account/bindings/${model.repo.segment(appleAttempt.value)}/proof",
            method = "POST",
        )
        // The password is cleared only once a proof has arrived, so an error leaves it in place.
        password.value = ""
        onProof(proof.getString("proof"))
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that cancelling the coroutine stops polling instead of being
        // reported as a binding failure.
        throw error
    } catch (error: Exception) {
        // Errors that are not ApiFailure carry no reason, so bindingError gets an empty string.
        failure.value = bindingError((error as? ApiFailure)?.reason ?: "")
        appleAttempt.value = ""
    }
}

/** Waits for Apple's step of the current-identity proof; a failure shows as [error]. */
internal suspend fun awaitAppleProof(model: LanlaLixModel, onProof: (String) -> Unit, attempt: MutableState<String>, password: MutableState<String>, error: MutableState<String?>) =
    currentIdentityProofPoll(model, onProof, attempt, password, forward({ error.value.orEmpty() }, { error.value = it }))
