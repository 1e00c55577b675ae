/*
 * Draws a pannable, zoomable world map in Compose: land cells from a bundled JSON asset become one
 * path, and cities with usable coordinates get tappable markers plus, when zoomed in, name labels
 * with leader lines. Zoom and pan are remembered state shared by the transform gesture, the zoom
 * buttons and every projection call. The land origin, markers and lines all come from
 * WorldMapProjection.point with the same size, zoom and clamped offset, so they stay aligned.
 * Labels are laid out in unpanned dp by WorldMapProjection.labelPositions and shifted by the
 * offset when placed.
 */
package app.lanlalix.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun PixelWorldMap(cities: List<JSONObject>, onSelect: (JSONObject) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The asset is parsed once per composition, and any failure yields null, so the canvas then
    // draws no land while markers still appear.
    val map = remember { runCatching {
        val root = context.assets.open("WorldPixels.json").bufferedReader().use { JSONObject(it.readText()) }
        val pixels = root.getJSONArray("pixels"); val columns = root.getInt("columns")
        // Each land cell becomes an inset square, leaving a gap between neighbouring pixels.
        val path = Path(); var i = 0
        // Example: cell [3, 5] becomes Rect(3.12, 5.12, 3.88, 5.88) in cell units, which the
        // canvas later scales to pixels.
        while (i < pixels.length()) { val p = pixels.getJSONArray(i); val x = p.getInt(0) + .12f; val y = p.getInt(1) + .12f; path.addRect(Rect(x, y, x + .76f, y + .76f)); i += 1 }
        LandPixels(columns, path)
    }.getOrNull() }
    // Zoom stays between 1 and 10 in every path that changes it.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    val land = MaterialTheme.colorScheme.onSurfaceVariant.copy(.38f)
    BoxWithConstraints(modifier.clipToBounds().background(MaterialTheme.colorScheme.surface).testTag("world-pixel-map")) {
        val density = LocalDensity.current
        val size = with(density) { Size(maxWidth.toPx(), maxHeight.toPx()) }
        // Clamping here, for the current size and zoom, bounds the drawn offset even when the
        // zoom-in button leaves pan itself unclamped.
        val offset = WorldMapProjection.clamp(pan, size, zoom)
        // optDouble gives NaN for a missing or non-numeric field, so isFinite drops such cities
        // before the range checks run.
        val valid = cities.filter { it.optDouble("latitude").isFinite() && it.optDouble("longitude").isFinite() && it.optDouble("latitude") in -90.0..90.0 && it.optDouble("longitude") in -180.0..180.0 }
        val logicalSize = Size(size.width / density.density, size.height / density.density)
        // Label height grows with font scale but never drops below 24 dp; a font scale of 1.3
        // gives 31.2.
        val labelHeight = 24f * density.fontScale.coerceAtLeast(1f)
        // Label placement works in dp, relative to an unpanned map.
        val labelInput = valid.map { str(it, "city_key") to WorldMapProjection.point(it.optDouble("latitude"), it.optDouble("longitude"), logicalSize, zoom, Offset.Zero) }
        // labelInput depends on zoom but not pan, so labels are recomputed on zoom changes and
        // only shifted on pans.
        val labels = remember(labelInput, labelHeight) {
            WorldMapProjection.labelPositions(labelInput, Size(120f, labelHeight))
        }
        // Keying on size restarts the detector when the box resizes, so the clamp inside uses the
        // current size.
        Box(Modifier.fillMaxSize().pointerInput(size) { detectTransformGestures { _, drag, scale, _ ->
            zoom = (zoom * scale).coerceIn(1f, 10f); pan = WorldMapProjection.clamp(pan + drag, size, zoom)
        } }) {
            Canvas(Modifier.fillMaxSize()) {
                map ?: return@Canvas
                // Pixels per cell: width 1000, height 400 and 400 columns at zoom 1 give min(1000,
                // 800) / 400 = 2.
                val scale = min(this.size.width, this.size.height * 2f) * zoom / map.columns
                // Latitude 90 and longitude -180 give the map's top-left corner, where the path's
                // cell origin is placed.
                val origin = WorldMapProjection.point(90.0, -180.0, this.size, zoom, offset)
                withTransform({ translate(origin.x, origin.y); scale(scale, scale, androidx.compose.ui.geometry.Offset.Zero) }) { drawPath(map.path, land) }
            }
            valid.forEach { city ->
                val point = WorldMapProjection.point(city.getDouble("latitude"), city.getDouble("longitude"), size, zoom, offset)
                // Markers more than 30 px outside the box are skipped.
                if (point.x !in -30f..size.width + 30f || point.y !in -30f..size.height + 30f) return@forEach
                // Half of the 44 dp box, so the marker is centred on the projected point.
                val key = str(city, "city_key"); val name = Cities.name(context, key); val px = with(density) { 22.dp.toPx() }
                Box(Modifier.offset { IntOffset((point.x - px).roundToInt(), (point.y - px).roundToInt()) }.size(44.dp)
                    .semantics(mergeDescendants = false) { contentDescription = name }.testTag("world-city-$key")
                    .pointerInput(key) { detectTapGestures { onSelect(city) } }, contentAlignment = Alignment.Center) {
                    Image(painterResource(R.drawable.brand_icon), null, Modifier.size(16.dp, 20.dp), contentScale = ContentScale.Fit)
                }
            }
            // Labels and their leader lines show only from zoom 2.25 upward.
            if (zoom >= 2.25f) {
                Canvas(Modifier.fillMaxSize()) {
                    valid.forEach { city ->
                        val key = str(city, "city_key"); val label = labels[key] ?: return@forEach
                        val point = WorldMapProjection.point(city.optDouble("latitude"), city.optDouble("longitude"), size, zoom, offset)
                        // The line runs from 12 dp below the marker to the top edge of the label
                        // at its centre x, converting dp to pixels and adding the pan offset.
                        drawLine(land, point + Offset(0f, 12f * density.density), Offset(label.x * density.density + offset.x, (label.y - labelHeight / 2f) * density.density + offset.y), 0.7f * density.density)
                    }
                }
                valid.forEach { city ->
                    val key = str(city, "city_key"); val label = labels[key] ?: return@forEach
                    // label.x is the label's centre in dp, so half the 120 dp width is taken off
                    // to find its left edge.
                    val left = ((label.x - 60f) * density.density + offset.x).roundToInt()
                    val top = ((label.y - labelHeight / 2f) * density.density + offset.y).roundToInt()
                    Box(
                        Modifier.offset { IntOffset(left, top) }.size(120.dp, labelHeight.dp).testTag("world-label-$key")
                            .background(MaterialTheme.colorScheme.background.copy(.9f), CircleShape).padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center)
                    { Text(Cities.name(context, key), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
        Column(Modifier.align(Alignment.TopEnd).padding(16.dp).background(MaterialTheme.colorScheme.background.copy(.95f), CircleShape)) {
            TextButton({ zoom = (zoom * 1.5f).coerceAtMost(10f) }, Modifier.size(44.dp).semantics(mergeDescendants = false) { contentDescription = copy(context, "world.zoomIn") }.testTag("world-zoom-in")) { Text("+") }
            // Zooming out shrinks the allowed pan, so pan is clamped again right away.
            TextButton({ zoom = (zoom / 1.5f).coerceAtLeast(1f); pan = WorldMapProjection.clamp(pan, size, zoom) }, Modifier.size(44.dp).semantics(mergeDescendants = false) { contentDescription = copy(context, "world.zoomOut") }.testTag("world-zoom-out")) { Text("-") }
        }
        // Attribution for the map data, pinned to the bottom-right corner.
        Text("Natural Earth", Modifier.align(Alignment.BottomEnd).padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
