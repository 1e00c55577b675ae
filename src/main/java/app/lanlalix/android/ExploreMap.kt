/*
 * Renders the explore map as a rounded, outlined box with a native map and a fullscreen button.
 * All state is passed in by the caller as MutableState, and this code only reads or writes it.
 * Spot rows, the camera and the viewport flow down into NativeMap. Selections, viewport changes,
 * location fixes and gestures flow back up through callbacks that write to that shared state.
 */
package app.lanlalix.android

import android.content.Context
import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ExploreMap(context: Context, activeId: MutableState<String>, open: (String, JSONObject) -> Unit, savedCamera: MutableState<JSONObject>, initialLocationHandled: MutableState<Boolean>, userMovedMap: MutableState<Boolean>, displayedCity: JSONObject, scope: MutableState<String>, query: MutableState<String>, focusKey: String, framedFor: MutableState<String>, cityMapRows: MutableState<List<JSONObject>>, rows: MutableState<List<JSONObject>>, mapRows: MutableState<List<JSONObject>>, camera: MutableState<MapIntent>, viewport: MutableState<JSONObject>, recenterPoint: MutableState<JSONObject?>, cityFrameReady: MutableState<String>, fullMap: MutableState<Boolean>, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(20.dp)).border(0.5.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(20.dp)).testTag("explore-map")) {
        // distinctBy keeps the first row for each id, so a city row hides any later row with the
        // same id from rows or mapRows. A selected spot found in rows only becomes the active id;
        // any other spot is opened as "spot". savedCamera changes only when the bounds carry
        // camera_latitude.
        NativeMap(
            (cityMapRows.value + rows.value + mapRows.value).distinctBy { it.str("id") },
            camera.value, useAmap(context),
            onSelect = { spot -> val matched = rows.value.any { it.str("id") == spot.str("id") }; if (matched) activeId.value = spot.str("id") else open("spot", spot) },
            modifier = Modifier.fillMaxSize(),
            onViewport = { bounds ->
                viewport.value = bounds
                if (bounds.has("camera_latitude")) savedCamera.value = bounds
            },
            showsUserLocation = true,
            onPosition = { fix ->
                recenterPoint.value = json("latitude" to fix.latitude, "longitude" to fix.longitude)
                if (!initialLocationHandled.value && !userMovedMap.value) {
                    // This block runs only until a fix is handled or a gesture sets userMovedMap;
                    // after a gesture, no later fix frames the map.
                    val distance = FloatArray(1)
                    // The distance in metres lands in distance[0]. If the city has no coordinates,
                    // the fix itself is used, so the distance is 0 and counts as nearby.
                    Location.distanceBetween(fix.latitude, fix.longitude, displayedCity.optDouble("latitude", fix.latitude), displayedCity.optDouble("longitude", fix.longitude), distance)
                    // Only frame the first fix when browsing the city without a search and the user is within 60 km of it
                    val cityMode = scope.value == "city" && query.value.isBlank() && distance[0] < 60_000f
                    if (cityMode) {
                        // The flag is set only in city mode. A fix 70 km away leaves it false, so
                        // the next fix is checked again, while one 45 km away consumes it.
                        initialLocationHandled.value = true
                        recenterPoint.value = json("latitude" to fix.latitude, "longitude" to fix.longitude)
                        // The flag is set before this check, so a fix arriving before
                        // cityFrameReady matches focusKey is consumed without moving the camera.
                        if (cityFrameReady.value == focusKey) {
                            // The intent key includes focusKey, so each focus gets its own
                            // first-position key.
                            camera.value = exploreCamera("explore-first-position-$focusKey", displayedCity, cityMapRows.value, recenterPoint.value)
                            // Records which focus key the map was last framed for.
                            framedFor.value = focusKey
                        }
                    }
                }
            },
            onGesture = { userMovedMap.value = true },
        )
        // This only sets fullMap to true; nothing here sets it back.
        IconButton({ fullMap.value = true }, Modifier.align(Alignment.TopEnd).padding(12.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))) {
            Icon(Icons.Filled.Fullscreen, contentDescription = null)
        }
    }
}
