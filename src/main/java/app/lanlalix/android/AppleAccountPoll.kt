package app.lanlalix.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Polls the Apple action every two seconds until it is verified or failed. */
internal suspend fun LanlaLixModel.appleAccountPoll(
    idState: MutableState<String>,
    state: MutableState<JSONObject>,
    errorState: MutableState<String?>,
) {
    // Only "verified" or "failed" ends the loop; any other or missing state polls again.
    do {
        try {
            state.value =
                repo.api.request("/api/account/apple-actions/${repo.segment(idState.value)}")
            errorState.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorState.value = linkFailure((error as? ApiFailure)?.reason.orEmpty())
            return
        }
        if (str(state.value, "state") in listOf("verified", "failed")) return
        delay(timeMillis = 2_000)
    } while (true)
}

/** Polls the Apple action named by [id], handing each answer and failure to the screen. */
internal suspend fun pollAppleAccount(model: LanlaLixModel, id: () -> String, setId: (String) -> Unit, setAction: (JSONObject) -> Unit, setError: (String?) -> Unit) {
    var action = JSONObject()
    model.appleAccountPoll(forward(id, setId), forward({ action }, { action = it; setAction(it) }), forward({ null }, setError))
}
