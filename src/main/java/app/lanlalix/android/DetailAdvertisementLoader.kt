/*
 * Polls the public advertisements endpoint every 30 seconds and stores its "items" objects in a
 * Compose state; a failed request keeps the previous list.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun loadDetailAdvertisements(model: LanlaLixModel, adsState: MutableState<List<JSONObject>>) {
    while (true) {
        try {
            val payload = model.repo.api.request("/api/public/advertisements")
            adsState.value = payload.objects("items")
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the loop rather than being swallowed
            // by the generic catch below.
            throw error
        } catch (ignored: Exception) {
            // Failures are ignored; the next poll tries again
        }
        delay(30_000)
    }
}
