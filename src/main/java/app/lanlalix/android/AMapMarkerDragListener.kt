/*
 * Reports where an AMap marker is dropped to the pick callback currently held in currentPick. The
 * drag start and each intermediate drag step are ignored, so only the final position is sent.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.State
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker

class AMapMarkerDragListener internal constructor(
    private val context: Context,
    private val currentPick: State<((Double, Double) -> Unit)?>,
) : AMap.OnMarkerDragListener {
    override fun onMarkerDrag(marker: Marker) = Unit
    override fun onMarkerDragStart(marker: Marker) = Unit
    override fun onMarkerDragEnd(marker: Marker) {
        // The dropped position is converted to WGS before it is reported.
        val wgs = mapWgs(context, marker.position.latitude, marker.position.longitude)
        // If no pick callback is set at the time of the drop, the position is discarded.
        currentPick.value?.invoke(wgs.first, wgs.second)
    }
}
