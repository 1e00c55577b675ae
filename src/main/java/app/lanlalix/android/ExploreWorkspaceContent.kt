/*
 * Lays out the Explore screen from state holders that the caller passes in. A BoxWithConstraints
 * measures the space it is given and uses it to choose several things: a side-by-side or stacked
 * body, a one-row or two-row header, and the sizes of the list panel and the map. A header column
 * holds the logo, the actions, the city title and country, the search field, the topic dropdown
 * and any city suggestions. Below it, a when block shows either an empty state or the map and the
 * list. The same MutableState objects go to ExploreActions, ExploreMap, ExploreList and
 * openSearchedCity, so a value written by one is read by the others on the next recomposition.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The Explore tab's layout: header with the actions, city and search, then the empty state or the
// map and the list; the state lives in ExploreWorkspace.
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun ExploreWorkspaceContent(
    displayedCity: JSONObject,
    hasSidebar: Boolean,
    context: Context,
    locating: MutableState<Boolean>,
    configuration: Configuration,
    coroutineScope: CoroutineScope,
    userMovedMap: MutableState<Boolean>,
    initialLocationHandled: MutableState<Boolean>,
    city: MutableState<JSONObject>,
    query: MutableState<String>,
    scope: MutableState<String>,
    focusRevision: MutableIntState,
    prefs: SharedPreferences,
    framedFor: MutableState<String>,
    savedCamera: MutableState<JSONObject>,
    model: LanlaLixModel,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    open: (String, JSONObject) -> Unit,
    searchedCity: MutableState<JSONObject?>,
    recenterPoint: MutableState<JSONObject?>,
    mapRows: MutableState<List<JSONObject>>,
    chooseCity: MutableState<Boolean>,
    topicsOpen: MutableState<Boolean>,
    topic: MutableState<String>,
    matches: MutableState<List<JSONObject>>,
    activeID: MutableState<String>,
    focusKey: String,
    cityMapRows: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    camera: MutableState<MapIntent>,
    viewport: MutableState<JSONObject>,
    cityFrameReady: MutableState<String>,
    fullMap: MutableState<Boolean>,
    listState: LazyListState,
    global: Boolean,
    coverMode: MutableState<String>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    total: MutableIntState,
    coverMenu: MutableState<Boolean>,
    cursor: MutableState<String>,
) {
    // maxWidth and maxHeight inside this scope are the constraints given to the screen, not the
    // device size, so a sidebar or a split window changes every decision below. For example, a 600
    // by 450 dp window splits through the short-and-wide clause, while a 600 by 800 dp window
    // stacks.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Map and list side by side on wide screens, unless the font scale is very large;
        // otherwise a short map is stacked above the list.
        val split = (maxWidth >= 700.dp || (maxHeight < 500.dp && maxWidth >= 540.dp)) && LocalDensity.current.fontScale < 1.6f
        // Under 500 dp of height, the header collapses to a single row when there is a sidebar.
        // The flag is also passed to ExploreCityTitle.
        val compact = maxHeight < 500.dp
        // The list panel takes 44% of the width, clamped to 300 to 340 dp. At 800 dp wide, 352 is
        // cut to 340; at 600 dp wide, 264 is raised to 300.
        val inspectorWidth = (maxWidth * 0.44f).coerceIn(300.dp, 340.dp)
        // The stacked map takes 27% of the height, clamped to 130 to 200 dp. At 800 dp high, 216
        // becomes 200; at 400 dp, 108 becomes 130; at 600 dp it stays 162.
        val mapHeight = (maxHeight * 0.27f).coerceIn(130.dp, 200.dp)

        // The outer column puts the header first. Each body branch below uses weight(1f), so the
        // body fills whatever height the header leaves.
        Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On short screens with a sidebar, the title and country stack in a weighted column on
            // the left and the actions sit on the right. This saves the separate actions row used
            // otherwise.
            if (compact && hasSidebar) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        ExploreCityTitle(displayedCity, context, compact, locating)
                        ExploreCountry(displayedCity, configuration)
                    }
                    ExploreActions(
                        context,
                        coroutineScope,
                        userMovedMap,
                        initialLocationHandled,
                        city,
                        query,
                        scope,
                        focusRevision,
                        prefs,
                        framedFor,
                        savedCamera,
                        model,
                        locationPermission,
                        open,
                        locating,
                        searchedCity,
                        recenterPoint,
                        mapRows,
                        chooseCity,
                    )
                }
            } else {
                // With a large font scale, the actions get their own right-aligned row, and the
                // logo sits on its own line above them. This avoids squeezing both into one
                // wrapping row.
                if (LocalDensity.current.fontScale > 1.4f) {
                    if (!hasSidebar) BrandLogo()
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        ExploreActions(context, coroutineScope, userMovedMap, initialLocationHandled, city, query, scope, focusRevision, prefs, framedFor, savedCamera, model, locationPermission, open, locating, searchedCity, recenterPoint, mapRows, chooseCity)
                    }
                } else {
                    // FlowRow lets the actions wrap under the logo when the width runs out. With a
                    // sidebar there is no logo, so the actions are pushed to the end. Without one,
                    // SpaceBetween keeps the logo left and the actions right.
                    androidx.compose.foundation.layout.FlowRow(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                        horizontalArrangement = if (hasSidebar) Arrangement.End else Arrangement.SpaceBetween,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (!hasSidebar) BrandLogo()
                        ExploreActions(context, coroutineScope, userMovedMap, initialLocationHandled, city, query, scope, focusRevision, prefs, framedFor, savedCamera, model, locationPermission, open, locating, searchedCity, recenterPoint, mapRows, chooseCity)
                    }
                }
                // The title takes the free width, and the country is aligned to the bottom of the
                // row beside it.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    ExploreCityTitle(displayedCity, context, compact, locating, Modifier.weight(1f))
                    ExploreCountry(displayedCity, configuration)
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field reads query.value and writes every edit straight back to it. A
                // non-blank query also prevents the empty state below from showing.
                CompactExploreSearch(query.value, { query.value = it }, Modifier.weight(1f))
                // The Box anchors the dropdown menu to the filter trigger, so the menu opens from
                // its top-left corner.
                Box(contentAlignment = Alignment.TopStart) {
                    // Topic filter: a slim icon trigger that opens a dropdown menu.
                    TextButton(
                        onClick = { topicsOpen.value = true },
                        modifier = Modifier.testTag("explore-topic"),
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Icon(Icons.Outlined.FilterList, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(6.dp))
                        // With no topic set, the label reads as a generic filter prompt in a muted
                        // colour. Once a topic is chosen, it shows that topic's name in the
                        // primary colour to mark the filter as active.
                        Text(
                            if (topic.value.isBlank()) t("topic.filter") else t("topic.${topic.value}"),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (topic.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                        )
                    }
                    DropdownMenu(expanded = topicsOpen.value, onDismissRequest = { topicsOpen.value = false }) {
                        // The empty id stands for all topics: picking it blanks topic, which
                        // returns the label to the prompt. The check mark appears on the entry
                        // equal to the current topic, so with no filter the all entry is checked.
                        listOf("", "sunrise", "sunset", "architecture", "cityscape", "landscape", "night", "street", "wildlife", "sculpture", "landmark").forEach { id ->
                            DropdownMenuItem(
                                text = {
                                    Text(if (id.isEmpty()) t("topic.all") else t("topic.$id"))
                                },
                                onClick = {
                                    topic.value = id
                                    topicsOpen.value = false
                                },
                                trailingIcon = {
                                    if (topic.value == id) Icon(Icons.Outlined.Done, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                                },
                            )
                        }
                    }
                }
            }

            // Suggestions show only while there are matches and no searched city has been picked
            // yet. Once openSearchedCity sets searchedCity, the list hides even if matches stays
            // non-empty.
            if (matches.value.isNotEmpty() && searchedCity.value == null) {
                Column {
                    matches.value.forEach { match ->
                        val matchedCity = Cities.name(context, match.str("key"))
                        // A Locale built from only a country code gives that country's name in the
                        // first configured locale, for example the region name in the user's own
                        // language.
                        val country = java.util.Locale("", match.str("country"))
                            .getDisplayCountry(configuration.locales[0])
                        StudioRow(matchedCity, country, Icons.Outlined.LocationCity) {
                            // Tapping a suggestion hands the match and the shared state to
                            // openSearchedCity, which updates the city, search and camera holders
                            // listed here.
                            openSearchedCity(match, prefs, userMovedMap, initialLocationHandled, city, searchedCity, focusRevision, query, scope, mapRows, framedFor, savedCamera, chooseCity)
                        }
                    }
                }
            }
        }

            when {
                // The empty state applies only in city scope with no city key and no query. Typing
                // a query, or any other scope value, goes straight to the map and list.
                displayedCity.str("key").isBlank() && query.value.isBlank() && scope.value == "city" -> Column(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(22.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Spacer(Modifier.height(24.dp))
                    // While locating, the hint and a spinner tell the user to wait. Otherwise they
                    // explain how to set the city by hand and offer the city chooser.
                    Text(t(if (locating.value) "city.locating" else "locationSettings.manualHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // This only sets chooseCity to true; reacting to that flag is left to whoever
                    // observes it.
                    if (locating.value) CircularProgressIndicator() else StudioSecondaryButton(onClick = { chooseCity.value = true }, modifier = Modifier.fillMaxWidth()) { Text(t("city.choose")) }
                    // Opens the directory route with an empty JSONObject as its arguments.
                    StudioSecondaryButton(onClick = { open("directory", JSONObject()) }, modifier = Modifier.fillMaxWidth()) { Text(t("directory.browse")) }
                    Spacer(Modifier.height(24.dp))
                }
                // Side by side: the body row takes the remaining height, the map takes the width
                // the list does not use, and the list keeps the clamped inspector width.
                split -> Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The map and the list receive the same holders, such as activeID, camera,
                    // recenterPoint and cityFrameReady, so a selection or camera change made in
                    // one is visible to the other.
                    ExploreMap(context, activeID, open, savedCamera, initialLocationHandled, userMovedMap, displayedCity, scope, query, focusKey, framedFor, cityMapRows, rows, mapRows, camera, viewport, recenterPoint, cityFrameReady, fullMap, Modifier.weight(1f).fillMaxHeight().padding(start = 12.dp, bottom = 12.dp))
                    ExploreList(listState, scope, displayedCity, query, topic, global, coverMode, prefs, model, open, activeID, coroutineScope, city, focusKey, userMovedMap, framedFor, savedCamera, busy, failed, rows, total, coverMenu, cursor, searchedCity, cityMapRows, cityFrameReady, recenterPoint, camera, Modifier.width(inspectorWidth).fillMaxHeight())
                }
                else -> {
                    // Stacked: the map keeps the fixed mapHeight across the full width, and the
                    // list below it takes all the remaining height through weight(1f).
                    ExploreMap(context, activeID, open, savedCamera, initialLocationHandled, userMovedMap, displayedCity, scope, query, focusKey, framedFor, cityMapRows, rows, mapRows, camera, viewport, recenterPoint, cityFrameReady, fullMap, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).height(mapHeight))
                    ExploreList(listState, scope, displayedCity, query, topic, global, coverMode, prefs, model, open, activeID, coroutineScope, city, focusKey, userMovedMap, framedFor, savedCamera, busy, failed, rows, total, coverMenu, cursor, searchedCity, cityMapRows, cityFrameReady, recenterPoint, camera, Modifier.weight(1f))
                }
            }
        }
    }
}
