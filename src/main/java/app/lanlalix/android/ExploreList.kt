/*
 * Builds the explore panel as one lazy list whose content and behaviour come entirely from state
 * holders the caller passes in, so the composable keeps no state of its own. Items appear in a
 * fixed order: scope switcher, heading, one row per entry in rowsState, then at most one footer.
 * Only the global "view all" button and the non-global paging footer can end the list, and never
 * both, since one requires global and the other requires !global. The heading and paging footer
 * get the same busy, failed, rows, total and scope holders, so a change made by either recomposes
 * this list.
 */
package app.lanlalix.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Scrollable explore list: scope switcher, heading, shot rows and footer actions.
@Composable
internal fun ExploreList(
    listState: LazyListState,
    scopeState: MutableState<String>,
    displayedCity: JSONObject,
    queryState: MutableState<String>,
    topicState: MutableState<String>,
    global: Boolean,
    coverModeState: MutableState<String>,
    prefs: SharedPreferences,
    model: LanlaLixModel,
    onOpen: (String, JSONObject) -> Unit,
    activeIDState: MutableState<String>,
    coroutineScope: CoroutineScope,
    cityState: MutableState<JSONObject>,
    focusKey: String,
    userMovedMapState: MutableState<Boolean>,
    framedForState: MutableState<String>,
    savedCameraState: MutableState<JSONObject>,
    busyState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
    rowsState: MutableState<List<JSONObject>>,
    totalState: MutableIntState,
    coverMenuState: MutableState<Boolean>,
    cursorState: MutableState<String>,
    searchedCityState: MutableState<JSONObject?>,
    cityMapRowsState: MutableState<List<JSONObject>>,
    cityFrameReadyState: MutableState<String>,
    recenterPointState: MutableState<JSONObject?>,
    cameraState: MutableState<MapIntent>,
    modifier: Modifier,
) {
    // clipToBounds stops scrolled rows from drawing outside the panel, and zIndex(1f) draws the
    // panel above lower-z siblings in the same parent layout.
    Column(modifier = modifier.clipToBounds().zIndex(1f)) {
        // weight(1f) gives the list whatever height the Column has left. The bottom padding adds
        // LocalStudioBottomInset so the last item can scroll clear of the bottom inset.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("explore-list"),
            state = listState,
            contentPadding =
                PaddingValues(
                    start = 18.dp,
                    top = 8.dp,
                    end = 18.dp,
                    bottom = 8.dp + LocalStudioBottomInset.current,
                ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The fixed keys "scope" and "list-heading" keep these items identified while rows
            // change. Every key in one LazyColumn must be unique, so a row id equal to either key,
            // or two rows with the same id, would make Compose throw.
            item(key = "scope") {
                // Each pair maps a stored scope value to a text key. Picking a segment writes
                // "city" or "all" into scopeState, which recomposes this list.
                StudioSegments(
                    listOf("city" to "spotDirectory.currentCity", "all" to "spotDirectory.allSpots"),
                    scopeState.value,
                    { scopeState.value = it },
                    true,
                )
            }
            item(key = "list-heading") {
                listHeadingItem(
                    displayedCity,
                    global,
                    model,
                    onOpen,
                    scopeState,
                    queryState,
                    topicState,
                    busyState,
                    failedState,
                    rowsState,
                    totalState,
                    coverMenuState,
                    coverModeState,
                    prefs,
                )
            }
            // Rows are keyed by their "id" field, so reordering or paging keeps each row's item
            // state attached to the same entry.
            items(rowsState.value, key = { str(it, "id") }) { row ->
                exploreShotRow(row, model, global, activeIDState, onOpen)
            }
            // The button is hidden while rowsState is empty, even in global mode.
            if (global && rowsState.value.isNotEmpty()) {
                item {
                    // Opens the "directory" destination with an empty JSONObject as its payload.
                    StudioSecondaryButton({ onOpen("directory", JSONObject()) }, Modifier.fillMaxWidth()) {
                        StudioText("spotDirectory.viewAll", DesignTextRole.UI_CAPTION_MEDIUM)
                    }
                }
            }
            // Paging footer only for a non-global search that has more results.
            if (!global && queryState.value.isNotBlank() && cursorState.value.isNotBlank()) {
                item {
                    // The footer receives the cursor, rows, total and map-related holders, so
                    // loading more results can update the list and the map together.
                    searchResultsItem(
                        coroutineScope,
                        cityState,
                        queryState,
                        scopeState,
                        model,
                        global,
                        topicState,
                        coverModeState,
                        focusKey,
                        userMovedMapState,
                        framedForState,
                        savedCameraState,
                        displayedCity,
                        busyState,
                        failedState,
                        searchedCityState,
                        cursorState,
                        rowsState,
                        totalState,
                        cityMapRowsState,
                        cityFrameReadyState,
                        recenterPointState,
                        cameraState,
                    )
                }
            }
        }
    }
}
