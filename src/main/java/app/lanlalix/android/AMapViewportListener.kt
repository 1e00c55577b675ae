/*
 * Reports the visible region and camera to the viewport callback, without redrawing markers. The
 * JSON carries south, west, north and east edges, the camera latitude and longitude, and the zoom.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.State
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import org.json.JSONObject

// Reports the visible region and camera in WGS coordinates once the camera settles.
class AMapViewportListener internal constructor(
    private val map: AMap,
    private val context: Context,
    private val currentViewport: State<(JSONObject) -> Unit>,
) : AMap.OnCameraChangeListener {
    /**
     * Frames during a move are ignored, so only one report is made for each settled camera
     * position.
     */
    override fun onCameraChange(position: CameraPosition) = Unit
    /**
     * Bounds with southwest (30.0, 120.0) and northeast (31.0, 121.0) report south and west from
     * the first corner and north and east from the second, each passed through mapWgs.
     */
    override fun onCameraChangeFinish(position: CameraPosition) {
        val bounds = map.projection.visibleRegion.latLngBounds
        val southWest = mapWgs(context, bounds.southwest.latitude, bounds.southwest.longitude)
        val northEast = mapWgs(context, bounds.northeast.latitude, bounds.northeast.longitude)
        // The callback is taken from the State on each call, so replacing it needs no new
        // listener.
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
