/*
 * Shows a full-screen map, either of every city (world) or of one city. Points load through
 * loadMapSpots into state that the map, the coverage label, the export dialog and the status panel
 * all read. On a city map the native map reports its viewport into bounds, and each new bounds
 * restarts the load. The world map loads at once, and again whenever the refresh counter rises.
 * Selecting a point stores it in selected, which opens a bottom sheet whose buttons go through
 * open to a city's spot list or to one spot.
 */
package app.lanlalix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

// Full-screen map for the world directory or a single city: header row, coverage
// text, the map itself, overlay buttons and the status panel.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapWorkspace(
    model: LanlaLixModel,
    city: JSONObject,
    world: Boolean,
    onClose: () -> Unit,
    open: (String, JSONObject) -> Unit,
    initialCamera: MapIntent? = null,
    topic: String = "",
) {
    // Needed by useAmap, the coverage label, city lookup in the sheet and navigation.
    val context = LocalContext.current
    // Filled by loadMapSpots and read by both map kinds, the coverage label and the export dialog.
    val points = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts empty, so a city map loads nothing until NativeMap reports its first viewport.
    val bounds = remember { mutableStateOf(JSONObject()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Only its changes matter: each increment gives the camera intent a new key.
    val recenter = remember { mutableIntStateOf(0) }
    // Kept in saved instance state, unlike the other state here, and used as a key of the load
    // effect.
    val requestedWorldRefresh = rememberSaveable { mutableIntStateOf(0) }
    val exportWorld = remember { mutableStateOf(false) }
    // Keyed on world. The world map starts in the loading state, and a city map starts idle.
    val loading = remember(world) { mutableStateOf(world) }
    // Passed to loadMapSpots. While true, the panel text is world.failed, and a city map shows the
    // panel at all.
    val failed = remember { mutableStateOf(false) }

    // The city map loads the points inside the bounds it reports; the world map loads every city.
    LaunchedEffect(bounds.value.toString(), world, topic, requestedWorldRefresh.intValue) {
        // The effect key is the text of bounds, so a reported viewport identical to the last one
        // does not reload. The length check keeps a city map idle until a viewport arrives.
        if (world || bounds.value.length() > 0) loadMapSpots(model, world, topic, loading, bounds, points, failed)
    }

    // The dialog gets the current points and closes itself by clearing the flag.
    if (exportWorld.value) {
        WorldMapExportDialog(points.value) { exportWorld.value = false }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .testTag(if (world) "world-map-fullscreen" else "explore-map-fullscreen")
    ) {
        if (world) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bumping the counter restarts the LaunchedEffect, which is keyed on it.
                IconButton(
                    onClick = { requestedWorldRefresh.intValue += 1 }
                ) { Icon(Icons.Outlined.Refresh, t("world.refresh")) }
                // weight(1f) lets the centred title fill the space between the refresh button and
                // the trailing buttons.
                Text(
                    t("world.title"),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                // Export stays disabled while no points are loaded or a load is still running.
                IconButton(
                    onClick = { exportWorld.value = true },
                    enabled = points.value.isNotEmpty() && !loading.value,
                    modifier = Modifier.testTag("world-export")
                ) { Icon(Icons.Outlined.IosShare, t("world.shareImage")) }
                StudioCloseButton(onClose)
            }
        }
        if (world) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                BrandLogo()
                // Recomputed from the loaded points whenever they change, set in a monospace font.
                Text(
                    WorldCoverage.label(context, points.value),
                    modifier = Modifier.testTag("world-coverage"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                )
            }
        }
        // weight(1f) gives the map all height left below the header rows. Without initialCamera, a
        // city map centres on the city's coordinates at zoom 10, or on 25, 15 at zoom 2 when the
        // city has no latitude. The world view uses 20, 0 at zoom 1.5.
        Box(modifier = Modifier.weight(1f)) {
            // Used until the city load sets initialCamera. The world branch never sets it.
            val camera = initialCamera ?: MapIntent(
                if (world) "world" else "city-${str(city, "key")}",
                if (world) 20.0 else city?.optDouble("latitude", 25.0) ?: 25.0,
                if (world) 0.0 else city?.optDouble("longitude", 15.0) ?: 15.0,
                if (world) 1.5f else if (city?.has("latitude") == true) 10f else 2f
            )
            if (world) {
                PixelWorldMap(
                    points.value,
                    onSelect = { selected.value = it },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // The intent key is camera.key followed by the recenter count, such as -0 and then
                // -1 after one tap, so the same coordinates still count as a new intent. The
                // mainland flag comes from useAmap(context).
                NativeMap(
                    points = points.value,
                    intent = camera.copy(key = "${camera.key}-${recenter.intValue}"),
                    mainland = useAmap(context),
                    onSelect = { selected.value = it },
                    modifier = Modifier.fillMaxSize(),
                    onViewport = { bounds.value = it },
                    showsUserLocation = !world
                )
            }
            if (!world) {
                // The extra 65 dp end padding keeps the logo panel off the right edge, where the
                // overlay buttons sit at the top end.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(16.dp).padding(end = 65.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.background.copy(alpha = 0.95f)
                ) {
                    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp)) {
                        BrandLogo()
                    }
                }
                Column(
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Closing here calls onClose directly, the same as the world header's close
                    // button.
                    MapOverlayButton(Icons.Outlined.Close, "close", "explore-map-close", onClose)
                    MapOverlayButton(Icons.Outlined.NearMe, "map.recenter", "explore-map-recenter") {
                        // Clears any open spot card before moving the camera.
                        selected.value = null
                        recenter.intValue += 1
                    }
                }
            }
            // The world map always shows the status panel. A city map shows it only after a
            // failure.
            if (world || failed.value) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(16.dp).padding(bottom = 20.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.background.copy(alpha = 0.95f)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The spinner shows above the text only while a load runs.
                        if (loading.value) CircularProgressIndicator(Modifier.size(18.dp))
                        // Failure text wins; the empty notice needs a finished load with no
                        // points; otherwise the coverage hint shows, including during loading.
                        Text(
                            if (failed.value) {
                                t("world.failed")
                            } else if (points.value.isEmpty() && !loading.value) {
                                t("spotDirectory.empty")
                            } else {
                                t("world.coverageHint")
                            },
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
    // Copied to a local so the sheet receives a non-null point.
    val spot = selected.value
    // Dismissing the sheet clears the selection.
    if (spot != null) ModalBottomSheet(onDismissRequest = { selected.value = null }) {
        // The sheet's Boolean picks the route: true opens citySpots with the world entry, false
        // opens that spot.
        MapSheetContent(world, context, spot, onClose, { point, city -> open(if (city) "citySpots" else "spot", point) }, selected)
    }
}
