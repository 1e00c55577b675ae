/*
 * Shuts down a Google MapView when its Compose effect is disposed. The lifecycle observer is
 * removed first, and then the view is stepped through pause, stop and destroy in lifecycle order.
 */
package app.lanlalix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.maps.MapView

class GoogleMapViewDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
