/*
 * Helpers for the Explore screen's search results: they save the chosen cover mode, put a check
 * mark on the current sort option and topic, show a load-more button, and open a searched city.
 * All screen state lives in Compose MutableState holders that callers pass in. The helpers read
 * and write these holders through get and set functions, so any composable reading them redraws
 * when they change. The load-more button starts exploreWorkspaceLoad with more set to true on the
 * given coroutine scope. The button is disabled while busy is true.
 */
package app.lanlalix.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Stores the chosen cover mode, persists it and closes the cover menu.
internal fun applySortOption(mode: String, prefs: SharedPreferences, coverMode: MutableState<String>, coverMenu: MutableState<Boolean>) {
    setCoverMode(coverMode, mode)
    // The mode is saved under the "cover" key with apply(), which writes in the background. The
    // in-memory state was already set on the line above, so the UI changes without waiting for the
    // write.
    prefs.edit().putString("cover", mode).apply()
    setCoverMenu(coverMenu, false)
}

@Composable
internal fun sortOptionTrailing(mode: String, coverMode: MutableState<String>) {
    // Only the row whose mode equals the current cover mode shows a check; every other row leaves
    // the trailing slot empty. A null contentDescription makes accessibility services skip the
    // icon.
    if (getCoverMode(coverMode) == mode) Icon(Icons.Outlined.Check, contentDescription = null)
}

@Composable
internal fun LazyItemScope.searchResultsItem(
    coroutineScope: CoroutineScope,
    city: MutableState<JSONObject>,
    query: MutableState<String>,
    scope: MutableState<String>,
    model: LanlaLixModel,
    global: Boolean,
    topic: MutableState<String>,
    coverMode: MutableState<String>,
    focusKey: String,
    userMovedMap: MutableState<Boolean>,
    framedFor: MutableState<String>,
    savedCamera: MutableState<JSONObject>,
    displayedCity: JSONObject,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    searchedCity: MutableState<JSONObject?>,
    cursor: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    cityMapRows: MutableState<List<JSONObject>>,
    cityFrameReady: MutableState<String>,
    recenterPoint: MutableState<JSONObject?>,
    camera: MutableState<MapIntent>,
) {
    // Reading busy.value here makes the button redraw when busy changes, so it is disabled while
    // busy is true.
    StudioSecondaryButton(
        onClick = {
            coroutineScope.launch {
                // The load runs inside coroutineScope, since a click handler cannot call a suspend
                // function itself. Every state holder is passed by name, and more is true.
                exploreWorkspaceLoad(
                    model = model, global = global, focusKey = focusKey, displayedCity = displayedCity, city = city,
                    query = query, scope = scope, busy = busy, failed = failed, searchedCity = searchedCity,
                    topic = topic, coverMode = coverMode, cursor = cursor, rows = rows, total = total, cityMapRows = cityMapRows,
                    cityFrameReady = cityFrameReady, userMovedMap = userMovedMap, framedFor = framedFor,
                    savedCamera = savedCamera, recenterPoint = recenterPoint, camera = camera, more = true,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        content = exploreWorkspaceLabel,
    )
}

private fun selectTopic(key: String, topic: MutableState<String>, topicsOpen: MutableState<Boolean>) {
    // The topic is set before the menu closes, the same order applySortOption uses for the cover
    // mode and its menu.
    setTopic(topic, key)
    setTopicsOpen(topicsOpen, false)
}

@Composable
private fun topicCheck(key: String, topic: MutableState<String>) {
    // This uses the same check-mark rule as sortOptionTrailing, but compares against the selected
    // topic.
    if (getTopic(topic) == key) Icon(Icons.Outlined.Check, contentDescription = null)
}

/**
 * Forwards every argument unchanged to selectCity, with match passed by name.
 */
internal fun openSearchedCity(
    match: JSONObject,
    prefs: SharedPreferences,
    userMovedMap: MutableState<Boolean>,
    initialLocationHandled: MutableState<Boolean>,
    city: MutableState<JSONObject>,
    searchedCity: MutableState<JSONObject?>,
    focusRevision: MutableIntState,
    query: MutableState<String>,
    scope: MutableState<String>,
    mapRows: MutableState<List<JSONObject>>,
    framedFor: MutableState<String>,
    savedCamera: MutableState<JSONObject>,
    chooseCity: MutableState<Boolean>,
) {
    // The parameter names differ here (userMovedMap becomes movingMap, framedFor becomes frame),
    // so named arguments send each state holder to the right parameter.
    selectCity(
        prefs = prefs,
        movingMap = userMovedMap,
        initialLocated = initialLocationHandled,
        cityValue = city,
        searched = searchedCity,
        focusRevision = focusRevision,
        queryValue = query,
        scopeValue = scope,
        mapRows = mapRows,
        frame = framedFor,
        saved = savedCamera,
        chooseCity = chooseCity,
        value = match,
    )
}

/** The label of the search results' "load more" button. */
internal val exploreWorkspaceLabel: @Composable RowScope.() -> Unit = { Text(t("collection.loadMore")) }
