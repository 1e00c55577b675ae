package app.lanlalix.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Stores the chosen cover mode, persists it and closes the cover menu.
private fun selectCoverMode(mode: String, prefs: SharedPreferences, coverMode: MutableState<String>, coverMenu: MutableState<Boolean>) {
    coverMode.setCoverMode(mode)
    // apply() queues the disk write without blocking, so the state set above is already current
    // before the value is saved under "cover".
    prefs.edit().putString("cover", mode).apply()
    coverMenu.setCoverMenu(false)
}

@Composable
private fun coverModeCheck(mode: String, coverMode: MutableState<String>) {
    // The check is decorative, so it carries no content description and screen readers skip it.
    // Only the row whose mode matches the current value shows it.
    if (coverMode.coverModeValue() == mode) Icon(Icons.Outlined.Check, contentDescription = null)
}

/**
 * Runs the city search in the caller's coroutine scope, so the click handler returns at once
 * instead of waiting for the search.
 */
@Composable
private fun LazyItemScope.searchButtonItem(
    coroutineScope: CoroutineScope,
    city: MutableState<JSONObject?>,
    query: MutableState<JSONObject?>,
    scope: MutableState<JSONObject?>,
    model: LanlaLixModel,
    global: Boolean,
    topic: MutableState<String>,
    coverMode: MutableState<String>,
    focusKey: String,
    userMovedMap: MutableState<Boolean>,
    framedFor: MutableState<String>,
    savedCamera: MutableState<CameraView?>,
    displayedCity: JSONObject?,
    busy: MutableState<Boolean>,
    failed: MutableState<String>,
    searchedCity: MutableState<JSONObject?>,
    cursor: MutableState<String?>,
    rows: MutableState<List<Marker>>,
    total: MutableIntState,
    cityMapRows: MutableState<List<Marker>>,
    cityFrameReady: MutableState<Boolean>,
    recenterPoint: MutableState<LatLng?>,
    camera: MutableState<CameraView?>,
) {
    StudioSecondaryButton(
        onClick = {
            coroutineScope.launch {
                // The displayed city goes in as city and the mutable city state as requestedCity.
                // Swapping them would compile, since the types differ only by state wrapping.
                runCitySearch(
                    model = model, global = global, focusKey = focusKey, city = displayedCity, requestedCity = city,
                    query = query, scope = scope, busy = busy, failed = failed, searchedCity = searchedCity,
                    topic = topic, coverMode = coverMode, cursor = cursor, rows = rows, total = total, mapRows = cityMapRows,
                    mapFrameReady = cityFrameReady, userMovedMap = userMovedMap, framedFor = framedFor,
                    savedCamera = savedCamera, recenterPoint = recenterPoint, mapCamera = camera,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.isBusy(),
        content = exploreWorkspaceLabel,
    )
}

private fun selectTopic(key: String, topic: MutableState<String>, topicsOpen: MutableState<Boolean>) {
    topic.setTopic(key)
    topicsOpen.setTopicsOpen(false)
}

@Composable
private fun topicCheck(key: String, topic: MutableState<String>) {
    if (topic.topicValue() == key) Icon(Icons.Outlined.Check, contentDescription = null)
}

/**
 * Forwards every argument unchanged to selected, with match passed by name.
 */
private fun selectMatch(
    match: JSONObject,
    prefs: SharedPreferences,
    userMovedMap: MutableState<Boolean>,
    initialLocationHandled: MutableState<Boolean>,
    city: MutableState<JSONObject?>,
    searchedCity: MutableState<JSONObject?>,
    focusRevision: MutableIntState,
    query: MutableState<JSONObject?>,
    scope: MutableState<JSONObject?>,
    mapRows: MutableState<List<Marker>>,
    framedFor: MutableState<String>,
    savedCamera: MutableState<CameraView?>,
    chooseCity: MutableState<JSONObject?>,
) {
    selected(
        prefs = prefs,
        userMovedMap = userMovedMap,
        initialLocationHandled = initialLocationHandled,
        city = city,
        searchedCity = searchedCity,
        focusRevision = focusRevision,
        query = query,
        scope = scope,
        mapRows = mapRows,
        framedFor = framedFor,
        savedCamera = savedCamera,
        chooseCity = chooseCity,
        match = match,
    )
}
