/*
 * Tears down an AMap TextureMapView when its Compose effect is disposed. The lifecycle observer is
 * removed first, and then the view is paused and destroyed.
 */
package app.lanlalix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.maps.TextureMapView

class AMapViewDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: TextureMapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.onPause()
        view.onDestroy()
    }
}
