/*
 * Runs the explore screen: it keeps the chosen city, the search text and mode, the topic, the
 * cover order and the map camera, and loads the matching shots for them. The city and cover are
 * read from the "explore" preferences. Each state holder is passed whole to
 * ExploreWorkspaceContent, exploreWorkspaceLoad and exploreWorkspaceRequestLocation, so those
 * functions can write results back. A chain of LaunchedEffects is keyed on a combined focus
 * string: when the city, mode, query, topic or location token changes, the results and camera are
 * reset and then reloaded. A city chooser and a full-screen map open as overlays on top of the
 * content.
 */
package app.lanlalix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

@Composable
fun ExploreWorkspace(
    model: LanlaLixModel,
    open: (String, JSONObject) -> Unit,
    hasSidebar: Boolean = false
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Holds the chosen city as JSON under "city" and the cover order under "cover".
    val store = remember { context.getSharedPreferences("explore", Context.MODE_PRIVATE) }
    // If no saved state is restored, the city is parsed from preferences. Malformed JSON gives an
    // empty object, so the key is blank, and that lets the initial-location effect run.
    val selectedState = rememberSaveable(stateSaver = jsonObjectSaver) {
        val raw = runCatching { JSONObject(store.getString("city", "{}").orEmpty()) }.getOrDefault(JSONObject())
        mutableStateOf(raw)
    }
    var selected by selectedState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val searchModeState = rememberSaveable { mutableStateOf("city") } // city | all
    var searchMode by searchModeState
    val chooserState = remember { mutableStateOf(false) }
    var chooser by chooserState
    val fullMapState = remember { mutableStateOf(false) }
    var fullMap by fullMapState
    val topicState = rememberSaveable { mutableStateOf("") }
    val topic by topicState
    val topicsState = remember { mutableStateOf(false) }
    val coverMenuState = remember { mutableStateOf(false) }
    // Part of loadFocus. Raising it forces a reset and reload even when the city, query and topic
    // stay the same.
    val locationRequestTokenState = rememberSaveable { mutableIntStateOf(0) }
    var locationRequestToken by locationRequestTokenState
    // Only "random", "mostViewed" and "mostLiked" are accepted. Any other stored value falls back
    // to "random".
    val coverState = rememberSaveable { mutableStateOf(store.getString("cover", "random").orEmpty().let { if (it in listOf("random", "mostViewed", "mostLiked")) it else "random" }) }
    val cover by coverState
    val rowsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var rows by rowsState
    val cityMatchesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cityMatches by cityMatchesState
    val selectedCityMatchState = remember { mutableStateOf<JSONObject?>(null) }
    var selectedCityMatch by selectedCityMatchState
    val currentLocationBusyState = remember { mutableStateOf(false) }
    var currentLocationBusy by currentLocationBusyState
    val busyState = remember { mutableStateOf(true) }
    val initialLoadFailedState = remember { mutableStateOf(false) }
    val totalState = remember { mutableIntStateOf(0) }
    val cursorState = remember { mutableStateOf("") }
    val activeIDState = rememberSaveable { mutableStateOf("") }
    val activeID by activeIDState
    val viewportState = remember { mutableStateOf(JSONObject()) }
    val viewport by viewportState
    val mapRowsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var mapRows by mapRowsState
    // Holds camera_latitude, camera_longitude and camera_zoom. It is cleared whenever the focus
    // changes, so an old camera never overrides a new city.
    val savedCameraState = rememberSaveable(stateSaver = jsonObjectSaver) { mutableStateOf(JSONObject()) }
    var savedCamera by savedCameraState
    val framedForState = rememberSaveable { mutableStateOf("") }
    var framedFor by framedForState
    // A restored camera wins. Otherwise exploreCamera with no spots is used, which frames the city
    // at zoom 12. An empty city with no latitude gives 25.0, 15.0 at zoom 2.
    val mapCameraState = remember {
        mutableStateOf(
            if (savedCamera.has("camera_latitude")) {
                MapIntent("explore-restored", savedCamera.getDouble("camera_latitude"), savedCamera.getDouble("camera_longitude"), savedCamera.getDouble("camera_zoom").toFloat())
            } else exploreCamera("explore-initial", selected, emptyList())
        )
    }
    var mapCamera by mapCameraState
    // A city recognised from the typed query takes the place of the chosen city for loading and
    // display.
    val effectiveCity = selectedCityMatch ?: selected
    // Global means "all" mode with nothing typed and no topic.
    val global = searchMode == "all" && query.trim().isBlank() && topic.isBlank()
    // For example, key "k", city mode, no query, topic "food" and token 3 give "k|city||food|3".
    // Any change to one of these parts triggers the reset in the load effect.
    val loadFocus = "${effectiveCity.str("key")}|$searchMode|${query.trim()}|$topic|$locationRequestToken"
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val requestedInitialLocationState = rememberSaveable { mutableStateOf(false) }
    val userMovedMapState = rememberSaveable { mutableStateOf(false) }
    var userMovedMap by userMovedMapState
    val recenterPointState = remember { mutableStateOf<JSONObject?>(null) }
    val cityRowsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cityRows by cityRowsState
    val cityFrameReadyState = remember { mutableStateOf("") }
    var cityFrameReady by cityFrameReadyState
    // Because this survives recreation, a recreated screen with the same focus skips the reset, so
    // the saved camera is kept.
    var requestedLoadFocus by rememberSaveable { mutableStateOf("") }

    // Switches to a city. It clears the query, the match, the map rows and the camera, and raises
    // the token so the same city still reloads. It also closes the chooser and stores the city.
    val hydrate = { city: JSONObject ->
        userMovedMap = false
        selected = city
        searchMode = "city"
        query = ""
        selectedCityMatch = null
        mapRows = emptyList()
        framedFor = ""
        savedCamera = JSONObject()
        locationRequestToken += 1
        chooser = false
        store.edit().putString("city", city.toString()).apply()
    }
    // Any single granted permission counts as consent. The outcome is stored under "enabled" in
    // the "location" preferences, which the initial-location effect reads.
    val locatePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it }
        context.getSharedPreferences("location", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", granted).apply()
        if (granted) {
            exploreWorkspaceRequestLocation(
                scope, store, context, model, currentLocationBusyState, userMovedMapState, requestedInitialLocationState, selectedState,
                selectedCityMatchState, queryState, searchModeState, locationRequestTokenState, recenterPointState, mapRowsState, framedForState, savedCameraState
            )
        }
    }

    // Apply the city stored in preferences when it differs from the current one.
    LaunchedEffect(Unit) {
        // Runs once on entry. It applies the stored city only when it has a key that differs from
        // the one in restored state.
        val remembered = runCatching { JSONObject(store.getString("city", "{}").orEmpty()) }.getOrDefault(JSONObject())
        if (remembered.str("key").isNotBlank() && remembered.str("key") != selected.str("key")) hydrate(remembered)
    }

    LaunchedEffect("initial-location") {
        // Tries to locate the user only when no city is chosen, location is not turned off (it
        // defaults to on) and coarse location permission is already granted.
        if (selected.str("key").isBlank() && context.getSharedPreferences("location", Context.MODE_PRIVATE).getBoolean("enabled", true) && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            currentLocationBusy = true
            try {
                // After 20 seconds with no fix, the point is null and nothing changes.
                val point = withTimeoutOrNull(20_000) { requestLocation(context) }
                if (point != null) {
                    // The nearest-city lookup runs off the main thread. A null result leaves the
                    // screen without a city.
                    val city = withContext(Dispatchers.Default) { nearestCity(context, point) }
                    if (city != null) {
                        // Stores the located city's country in the location preferences.
                        context.getSharedPreferences("location", Context.MODE_PRIVATE)
                            .edit().putString("country", city.str("country")).apply()
                        hydrate(city)
                    }
                }
            } finally {
                // Clears the busy flag even when the lookup fails or the effect is cancelled.
                currentLocationBusy = false
            }
        }
    }

    // Reload the shots inside the current view, debounced; failures are ignored.
    LaunchedEffect(viewport.toString(), topic) {
        // An empty viewport means the map has not reported its bounds yet, so nothing is loaded.
        if (viewport.length() > 0) {
            // A new viewport or topic cancels this pause, so only the last change in a burst
            // triggers a request. On failure, the previous map rows stay.
            delay(350)
            runCatching { mapRows = model.repo.mapSpots(viewport, false, topic) }
        }
    }

    // Resolve the display name of the shown city again when it or the locale changes.
    LaunchedEffect(effectiveCity.str("key"), configuration.locales[0].toLanguageTag()) {
        Cities.resolveDisplayName(context, effectiveCity.str("key"))
    }

    // Search cities for the typed text, debounced, and pick the first one whose
    // alias, name or display name matches it.
    LaunchedEffect(query, configuration.locales[0].toLanguageTag()) {
        delay(200)
        // Clearing the query empties the matches once the pause is over.
        cityMatches = if (query.isBlank()) emptyList() else withContext(Dispatchers.Default) { citySearch(context, queryState) }
        // Both sides are normalised before comparing. With no match the value is null, and the
        // chosen city is used again.
        selectedCityMatch = cityMatches.firstOrNull {
            val typed = Cities.normalize(query)
            typed in it.strings("aliases").map(Cities::normalize) ||
                typed == Cities.normalize(it.str("name")) ||
                typed == Cities.normalize(Cities.name(context, it.str("key")))
        }
    }

    // Reset the results and the camera when the focus changes, then load after a short pause.
    LaunchedEffect(loadFocus, cover, model.revision) {
        // Only a real change of focus clears the results. A change of cover or model revision
        // reloads in place.
        if (requestedLoadFocus != loadFocus) {
            requestedLoadFocus = loadFocus
            userMovedMap = false
            rows = emptyList()
            mapRows = emptyList()
            cityRows = emptyList()
            cityFrameReady = ""
            framedFor = ""
            savedCamera = JSONObject()
            // The camera key carries the focus, and the camera frames the city alone until the
            // spots arrive.
            mapCamera = exploreCamera("explore-pending-$loadFocus", effectiveCity, emptyList())
        }
        // A change of focus, cover or revision during this pause cancels the pending load.
        delay(250)
        // Fills the list, total, cursor, busy and failure flags, city rows and camera through the
        // holders passed in.
        exploreWorkspaceLoad(
            model, global, loadFocus, effectiveCity, selectedState, queryState, searchModeState, busyState,
            initialLoadFailedState, selectedCityMatchState, topicState, coverState, cursorState, rowsState, totalState,
            cityRowsState, cityFrameReadyState, userMovedMapState, framedForState, savedCameraState,
            recenterPointState, mapCameraState
        )
    }

    // Scroll to the card whose id is active.
    LaunchedEffect(activeID) {
        val index = rows.indexOfFirst { it.str("id") == activeID }
        if (index >= 0) listState.animateScrollToItem(index + 2)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // State holders are passed instead of values, so the content can read and update the same
        // state as this function.
        ExploreWorkspaceContent(
            effectiveCity,
            hasSidebar,
            context,
            currentLocationBusyState,
            configuration,
            scope,
            userMovedMapState,
            requestedInitialLocationState,
            selectedState,
            queryState,
            searchModeState,
            locationRequestTokenState,
            store,
            framedForState,
            savedCameraState,
            model,
            locatePermission,
            open,
            selectedCityMatchState,
            recenterPointState,
            mapRowsState,
            chooserState,
            topicsState,
            topicState,
            cityMatchesState,
            activeIDState,
            loadFocus,
            cityRowsState,
            rowsState,
            mapCameraState,
            viewportState,
            cityFrameReadyState,
            fullMapState,
            listState,
            global,
            coverState,
            busyState,
            initialLoadFailedState,
            totalState,
            coverMenuState,
            cursorState
        )
    }

    // Picking a city runs hydrate, which also closes the chooser. Dismissing only closes it.
    if (chooser) CitySelector({
        hydrate(it)
    }) { chooser = false }

    if (fullMap) {
        // Opens at the saved camera if there is one, otherwise at the current map camera. Closing
        // it only clears fullMap.
        MapWorkspace(
            model, effectiveCity, false,
            { fullMap = false }, open,
            if (savedCamera.has("camera_latitude"))
                MapIntent("explore-expanded", savedCamera.getDouble("camera_latitude"), savedCamera.getDouble("camera_longitude"), savedCamera.getDouble("camera_zoom").toFloat())
            else mapCamera,
            topic
        )
    }
}
