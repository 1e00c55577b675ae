/*
 * Polls a binding's status every two seconds and stores each response in status until the server
 * reports a final state, then sets phase to preview; any failure other than cancellation is turned
 * into an error message instead.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun LanlaLixModel.pollBindingStatus(id: MutableState<String>, status: MutableState<JSONObject>, phase: MutableState<String>) {
    try {
        do {
            status.value = repo.api.request("/api/account/bindings/${repo.segment(id.value)}")
            // Only verified and failed end the loop; any other state value keeps polling.
            if (listOf("verified", "failed").contains(status.value.str("state"))) break
            delay(2_000)
        } while (true)
        phase.value = "preview"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Errors that are not an ApiFailure pass an empty reason to bindingError.
        setError(bindingError((error as? ApiFailure)?.reason ?: ""))
    }
}

/** Polls the binding until Apple's step ends, then shows the preview. */
internal suspend fun refreshBindingStatus(model: LanlaLixModel, id: MutableState<String>, status: MutableState<JSONObject>, phase: MutableState<String>) =
    model.pollBindingStatus(id, status, phase)
