/*
 * Undoes an AMap location hookup when its Compose effect is disposed. It stops lifecycle
 * callbacks, deactivates the location feed, and then detaches the map's location source.
 */
package app.lanlalix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.maps.AMap

class AMapLocationDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val feed: PlatformMapLocation,
    private val target: AMap,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        feed.deactivate()
        target.setLocationSource(null)
    }
}
