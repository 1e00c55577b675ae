/*
 * Fetches map spots for the current bounds and topic into Compose state, setting the loading and
 * error flags; in world mode it repeats until the coroutine is cancelled.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun loadMapSpots(
    model: LanlaLixModel,
    world: Boolean,
    topic: String,
    loading: MutableState<Boolean>,
    boundsState: MutableState<JSONObject>,
    pointsState: MutableState<List<JSONObject>>,
    errorState: MutableState<Boolean>,
) {
    // The first fetch starts only after a 300 ms pause.
    delay(300)
    while (true) {
        loading.value = true
        try {
            // Bounds are read again on each pass, so repeated world fetches use the latest value.
            val bounds = boundsState.value
            pointsState.value = model.repo.mapSpots(bounds, world, topic)
            errorState.value = false
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the loop ends instead of being shown as a fetch error.
            throw error
        } catch (_: Exception) {
            // On failure, the points already shown are left unchanged.
            errorState.value = true
        } finally {
            loading.value = false
        }
        // The world map keeps refreshing every 30 seconds; other views load once.
        if (!world) break
        delay(30000)
    }
}
