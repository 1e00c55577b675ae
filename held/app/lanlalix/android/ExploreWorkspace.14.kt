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
@Composable
private fun MapWorkspace(
    title: String,
    emptyKey: String,
    city: JSONObject?,
    world: Boolean,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val points = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cityBounds = remember { mutableStateOf<JSONObject?>(null) }
    val initialCamera = remember { mutableStateOf<MapIntent?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val recenter = remember { mutableIntStateOf(0) }
    // Saved across configuration changes. A refresh is forced only while requested is ahead of
    // completed, so recreating the screen does not repeat a refresh already handled.
    val requestedWorldRefresh = rememberSaveable { mutableIntStateOf(0) }
    val completedWorldRefresh = rememberSaveable { mutableIntStateOf(0) }
    val exportWorld = remember { mutableStateOf(false) }
    // Keyed on world. The world map starts in the loading state, and a city map starts idle.
    val loading = remember(world) { mutableStateOf(world) }
    val failed = remember { mutableStateOf(false) }

    LaunchedEffect(city, world, requestedWorldRefresh.intValue) {
        // Cleared before each attempt so a retry that succeeds removes the failure text.
        failed.value = false
        try {
            points.value = if (world) {
                val hasCache = spotDirectoryCache(context).isNotEmpty()
                val refresh = requestedWorldRefresh.intValue > completedWorldRefresh.intValue
                // A cached directory is shown without a spinner. The spinner appears only on a
                // forced refresh or when nothing is cached yet.
                loading.value = refresh || !hasCache
                LanlaLixService.listSpots(limit = 50000, forceRefresh = refresh)
            } else {
                // Preview ids are dropped before the box is built, so they never widen the bounds.
                LanlaLixService.listSpots(str(city, "key")).filterNot { it.optString("id").startsWith("preview-new-") }.also { list ->
                    val box = JSONObject()
                    list.forEach { spot ->
                        val lat = spot.optDouble("latitude")
                        val lng = spot.optDouble("longitude")
                        // Missing or unparsable coordinates come back from optDouble as NaN and
                        // are skipped.
                        if (lat.isFinite() && lng.isFinite()) {
                            // The seeds start at the opposite extremes, so the first finite spot
                            // sets both min and max. For example, a single spot at 31, 121 gives
                            // min = max = 31 and min = max = 121.
                            box.put("minLatitude", min(box.optDouble("minLatitude", 90.0), lat))
                            box.put("maxLatitude", max(box.optDouble("maxLatitude", -90.0), lat))
                            box.put("minLongitude", min(box.optDouble("minLongitude", 180.0), lng))
                            box.put("maxLongitude", max(box.optDouble("maxLongitude", -180.0), lng))
                        }
                    }
                    // Null when no spot had finite coordinates.
                    cityBounds.value = box.takeIf { it.has("minLatitude") }
                    // The ?: fallbacks apply only when city is null. Zoom is 10 for a city with a
                    // latitude, otherwise 2.
                    initialCamera.value = MapIntent(city?.optString("key").orEmpty(), city?.optDouble("latitude") ?: 25.0, city?.optDouble("longitude") ?: 15.0, if (city?.has("latitude") == true) 10f else 2f, cityBounds.value)
                }
            }
        } catch (error: Throwable) {
            coverageLog("map-workspace failed title=$title error=${error.message}")
            failed.value = true
        } finally {
            loading.value = false
            // Runs on failure too, so a failed refresh is not retried when the effect restarts.
            // max keeps completed from ever moving backwards.
            if (world) completedWorldRefresh.intValue = max(completedWorldRefresh.intValue, requestedWorldRefresh.intValue)
        }
    }

    if (exportWorld.value) {
        WorldExportDialog(points.value, context) { exportWorld.value = false }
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
                ) { CircularProgress(18.dp, 3.dp) }
                Text(
                    t("world.title"),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                IconButton(
                    onClick = { exportWorld.value = true },
                    enabled = points.value.isNotEmpty() && !loading.value,
                    modifier = Modifier.testTag("world-export")
                ) { XhsExportIcon() }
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
                Text(
                    WorldCoverage.label(context, points.value),
                    modifier = Modifier.testTag("world-coverage"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                )
            }
        }
        Box(modifier = Modifier.weight(1f)) {
            // Used until the city load sets initialCamera. The world branch never sets it.
            val camera = initialCamera.value ?: MapIntent(
                if (world) "world" else "city-${str(city, "key")}",
                if (world) 20.0 else city?.optDouble("latitude", 25.0) ?: 25.0,
                if (world) 0.0 else city?.optDouble("longitude", 15.0) ?: 15.0,
                if (world) 1.5f else if (city?.has("latitude") == true) 10f else 2f
            )
            if (world) {
                PixelWorldMap(
                    points.value,
                    onSpotClick = { selected.value = it },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                NativeMap(
                    spots = points.value,
                    intent = camera.copy(key = "${camera.key}-${recenter.intValue}"),
                    amap = useAmap(context),
                    interactive = true,
                    onSpotClick = { selected.value = it },
                    modifier = Modifier.fillMaxSize(),
                    onBoundsChange = { cityBounds.value = it },
                    showUserLocation = !world
                )
            }
            if (!world) {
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
                        if (loading.value) CircularProgressIndicator(Modifier.size(18.dp))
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
    val spot = selected.value
    // Dismissing the dialog or closing the card both clear the selection.
    if (spot != null) MapDialog(title = t("map.spotDetails"), onDismiss = { selected.value = null }) {
        SpotDetailCard(spot) { selected.value = null; }
    }
}

@Composable
fun MapOverlayButton(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) = Surface(
    onClick = onClick,
    modifier = Modifier.size(44.dp).testTag(tag),
    shape = RoundedCornerShape(12.dp),
    color = MaterialTheme.colorScheme.background.copy(alpha = 0.96f),
    contentColor = MaterialTheme.colorScheme.primary,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
) {
    Box(contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = label)
    }
}
