/*
 * Redraws the AMap markers and then publishes the viewport each time a camera move settles. The
 * redraw reuses the same points, pick callback holder and workMarkers flag on every call. The
 * viewport corners and camera target go through mapWgs before they are packed into JSON. Each
 * callback is read from its State at the moment it fires, so a callback swapped in after
 * construction is still the one used.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.State
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import org.json.JSONObject

// Re-renders the markers, then reports the viewport once the camera settles.
class AMapRenderingCameraListener internal constructor(
    private val map: AMap,
    private val context: Context,
    private val points: List<JSONObject>,
    private val currentPick: State<((Double, Double) -> Unit)?>,
    private val workMarkers: Boolean,
    private val currentViewport: State<(JSONObject) -> Unit>,
) : AMap.OnCameraChangeListener {
    /**
     * Intermediate frames of a gesture or animation are ignored, so the redraw and report run once
     * per settled move.
     */
    override fun onCameraChange(position: CameraPosition) = Unit
    override fun onCameraChangeFinish(position: CameraPosition) {
        // The markers are redrawn before the viewport is read, so the report follows the fresh
        // render.
        renderAMapSurface(map, points, context, currentPick, workMarkers)
        // The south and west edges come from the southwest corner and the north and east edges
        // from the northeast corner. For example, corners (30.0, 120.0) and (31.0, 121.0) give
        // south 30.0 and east 121.0, each after conversion.
        val bounds = map.projection.visibleRegion.latLngBounds
        val southWest = mapWgs(context, bounds.southwest.latitude, bounds.southwest.longitude)
        val northEast = mapWgs(context, bounds.northeast.latitude, bounds.northeast.longitude)
        // The camera target is converted twice, once for each component, and the Float zoom is
        // widened to Double.
        currentViewport.value.invoke(
            json(
                "south" to southWest.first,
                "west" to southWest.second,
                "north" to northEast.first,
                "east" to northEast.second,
                "camera_latitude" to mapWgs(
                    context,
                    map.cameraPosition.target.latitude,
                    map.cameraPosition.target.longitude,
                ).first,
                "camera_longitude" to mapWgs(
                    context,
                    map.cameraPosition.target.latitude,
                    map.cameraPosition.target.longitude,
                ).second,
                "camera_zoom" to map.cameraPosition.zoom.toDouble(),
            ),
        )
    }
}
