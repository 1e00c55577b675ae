package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject

// Full-screen map workspace: loads the map points while resumed, and shows the
// export dialog and the sheet for the selected point.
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
    var exportWorld by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var items by remember { mutableStateOf(emptyList<JSONObject>()) }
    var bounds by remember { mutableStateOf(JSONObject()) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }
    var recenter by remember { mutableIntStateOf(0) }
    // The key uses bounds.toString() so a new JSONObject with the same content does not restart
    // the load. Changing world or incrementing refresh forces a reload.
    LaunchedEffect(bounds.toString(), world, refresh) {
        // Loads run only while resumed. Pausing cancels a running load, and the finally block
        // still clears loading; each resume queries again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // No query runs until the map has reported bounds, even in world mode. An overlapping
            // run is skipped while loading is true.
            if (bounds.length() == 0 || loading) return@repeatOnLifecycle
            loading = true
            failed = false
            try {
                // World mode ignores the bounds and queries by canonical topic. Otherwise only
                // points inside the reported bounds are requested.
                items = model.rows(if (world) platformMapPointsSql(canonicalMapTopicId(topic)) else mapPointsSql(bounds, world))
                // An empty result counts as a failure. The header then falls back to
                // MapLoadFailureText.
                if (items.isEmpty()) failed = true
            } catch (exc: Exception) {
                failed = true
            } finally {
                loading = false
            }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFf7f7f5), RoundedCornerShape(24.dp)),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                Button(onClick = onClose, modifier = Modifier.weight(1f)) { Text(AppStrings.backButton, color = MaterialTheme.colorScheme.onPrimary) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(3f)) {
                    Text(registryName(city), style = MaterialTheme.typography.titleMedium)
                    Text(
                        when {
                            loading -> AppStrings.loadingMapPoints
                            failed -> MapLoadFailureText(mapShotCount(city, world))
                            else -> mapShotCount(city, world)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // World export goes through a dialog; otherwise the currently loaded items are
                // exported directly.
                Button(
                    onClick = { if (world) exportWorld = true else exportMap(context, registryName(city), items) },
                    modifier = Modifier.weight(1f, fill = false),
                ) {
                    Text(AppStrings.exportMap, maxLines = 1, color = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds(),
            ) {
                MapLibrePoints(
                    items,
                    focus = visibleMapItems(
                        items,
                        bounds,
                        registry(city).optString("longitude").toDoubleOrNull(),
                        registry(city).optString("latitude").toDoubleOrNull(),
                    ),
                    fitKey = if (world) false else recenter,
                    world = world,
                    initialCamera = initialCamera,
                    onBounds = { bounds = it },
                    onSelect = { selected = it },
                    onRecenter = { recenter += 1 },
                    onRefresh = { refresh += 1 },
                    state = mapViewportState(
                        loading = loading,
                        failed = failed,
                        count = if (world) platformMapCount(city, "") else items.count { mapPointVisible(it, bounds) },
                        bounds = bounds,
                        world = world,
                    ),
                )
                Text(
                    if (world) "Lanlalix Platform" else AppStrings.mapHint,
                    Modifier.align(Alignment.TopCenter).padding(top = 8.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = .60f)).padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                )
            }
        }
    }
    if (exportWorld) {
        WorldMapExportDialog(items) { exportWorld = false }
    }
    selected?.let { obj ->
        ModalBottomSheet(onDismissRequest = { selected = null }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                Text(standardShotTitle(obj), style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                // The selection is cleared before closing so the sheet is not left open, then the
                // point is opened by its "id".
                Button(onClick = { selected = null; onClose(); open("id", obj) }, modifier = Modifier.fillMaxWidth()) {
                    Text(AppStrings.seeShot, color = MaterialTheme.colorScheme.onPrimary)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

private fun mapShotCount(city: JSONObject, world: Boolean): String {
    val value = if (world) platformMapCount(city, "") else registry(city).optString("count")
    return "$value Shots"
}

/**
 * Only a leading count of exactly 0 (as in "0 Shots") yields "0 Shots". Any other number, or
 * non-numeric text, shows the load error.
 */
private fun MapLoadFailureText(count: String): String =
    if (count.substringBefore(" ").toIntOrNull() == 0) "0 Shots" else "Shots konnten nicht geladen werden"

/**
 * Order matters: loading wins over failed, and failed over empty. Outside world mode, Empty needs
 * known bounds, so a zero count before the first bounds report stays Ready.
 */
private fun mapViewportState(loading: Boolean, failed: Boolean, count: Int, bounds: JSONObject, world: Boolean): MapViewportState = when {
    loading -> MapViewportState.Loading
    failed -> MapViewportState.Failed
    count == 0 && (world || bounds.length() > 0) -> MapViewportState.Empty
    else -> MapViewportState.Ready
}
