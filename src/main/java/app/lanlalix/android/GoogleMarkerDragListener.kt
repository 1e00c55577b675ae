/*
 * Sends the position where a Google Maps marker is dropped to the current pick callback, if one is
 * set. Unlike the AMap drag listener, it applies no mapWgs conversion and passes the latitude and
 * longitude as they are.
 */
package app.lanlalix.android

import androidx.compose.runtime.State
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class GoogleMarkerDragListener internal constructor(
    private val currentPick: State<((Double, Double) -> Unit)?>,
) : GoogleMap.OnMarkerDragListener {
    override fun onMarkerDrag(marker: Marker) = Unit
    override fun onMarkerDragStart(marker: Marker) = Unit
    override fun onMarkerDragEnd(marker: Marker) {
        currentPick.value?.invoke(marker.position.latitude, marker.position.longitude)
    }
}
