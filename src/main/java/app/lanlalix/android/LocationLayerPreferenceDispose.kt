/*
 * Releases both subscriptions an effect holds when it is disposed: the lifecycle observer and the
 * SharedPreferences change listener. The listener passed in must be the same instance that was
 * registered, or unregistering has no effect.
 */
package app.lanlalix.android

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LocationLayerPreferenceDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
