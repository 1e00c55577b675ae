/*
 * Releases a Google Maps location hookup when its Compose effect is disposed. It removes the
 * lifecycle observer, deactivates the feed, and detaches the map's location source.
 */
package app.lanlalix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.maps.GoogleMap

class GoogleMapLocationDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val feed: PlatformMapLocation,
    private val target: GoogleMap?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        feed.deactivate()
        // The map may be null, and then only the observer and the feed are released.
        target?.setLocationSource(null)
    }
}
