package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlinx.coroutines.CancellationException

// Fetches a page of explore content and, on a fresh load, the city map spots and the
// camera framing, then updates the workspace state.
internal suspend fun exploreWorkspaceLoad(
    model: LanlaLixModel,
    global: Boolean,
    focusKey: String,
    displayedCity: JSONObject,
    city: MutableState<JSONObject>,
    query: MutableState<String>,
    scope: MutableState<String>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    searchedCity: MutableState<JSONObject?>,
    topic: MutableState<String>,
    coverMode: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    cityMapRows: MutableState<List<JSONObject>>,
    cityFrameReady: MutableState<String>,
    userMovedMap: MutableState<Boolean>,
    framedFor: MutableState<String>,
    savedCamera: MutableState<JSONObject>,
    recenterPoint: MutableState<JSONObject?>,
    camera: MutableState<MapIntent>,
    more: Boolean = false,
) {
    // A city-scoped blank query without a city key has nothing to fetch. Returning here leaves the
    // previous failed flag as it was.
    if (str(city.value, "key").isBlank() && query.value.isBlank() && scope.value == "city") {
        busy.value = false
        return
    }
    busy.value = true
    failed.value = false
    try {
        // Read once, so the request and the overview city below use the same searched city even if
        // the state changes while suspended.
        val boundsCity = searchedCity.value
        val data = model.repo.api.request(model.repo.path("/api/public/content",
            "kind" to "spot",
            "sort" to if (global) "newest" else "mostWorks",
            "limit" to if (query.value.isBlank()) 10 else 20,
            "q" to query.value.takeUnless { boundsCity != null },
            // A searched city takes precedence; otherwise the current city only filters a
            // city-scoped blank query.
            "city" to (
                boundsCity?.let { str(it, "key") }
                    ?: str(city.value, "key").takeIf { scope.value == "city" && query.value.isBlank() }
                ),
            "topic" to topic.value,
            "cover" to coverMode.value,
            "cursor" to cursor.value.takeIf { more },
        ))
        val page = data.contentSpots()
        // When paging, the combined list keeps the first row for each id, so overlapping pages do
        // not list a spot twice.
        rows.value = if (!more) page else (rows.value + page).distinctBy { str(it, "id") }
        // Without a usable total, the count falls back to the rows held, e.g. 10 earlier plus 8
        // new distinct rows gives 18.
        total.intValue = data.optInt("total", rows.value.size)
        cursor.value = str(data, "next_cursor")
        if (!more) {
            // Same rule as the request's city filter, so the map overview matches the listed page.
            val overviewCity = boundsCity?.let { str(it, "key") }
                ?: str(city.value, "key").takeIf { scope.value == "city" && query.value.isBlank() }
            // If the city map spots cannot be loaded, the load is marked failed and the
            // listed rows stand in for them.
            val overviewCityRows = if (overviewCity.isNullOrBlank()) emptyList() else try {
                model.repo.cityMapSpots(overviewCity, topic.value)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                failed.value = true
                rows.value
            }
            cityMapRows.value = overviewCityRows
            cityFrameReady.value = focusKey
            // Once the user moves the map, loading never reclaims the camera. A saved camera
            // is reused only when this focus key was already framed.
            if (!userMovedMap.value && (framedFor.value != focusKey || !savedCamera.value.has("camera_latitude"))) {
                val position = explorePosition(displayedCity, recenterPoint.value)
                    .takeIf { scope.value == "city" && query.value.isBlank() }
                // With no overview city the listed rows set the framing.
                camera.value = exploreCamera(
                    "explore-frame-$focusKey",
                    displayedCity,
                    if (overviewCity.isNullOrBlank()) rows.value else cityMapRows.value,
                    position,
                )
                framedFor.value = focusKey
            }
        }
    } catch (error: CancellationException) {
        // Cancellation propagates without marking the load as failed.
        throw error
    } catch (e: Exception) {
        failed.value = true
    } finally {
        // Busy clears on success, failure and cancellation alike.
        busy.value = false
    }
}
