/*
 * Implements a Google Maps LocationSource over shared holders. Activating stores the map's
 * listener in listenerRef, where anyone sharing that reference can reach it, and deactivating
 * clears it.
 */
package app.lanlalix.android

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.LocationSource
import kotlin.jvm.internal.Ref

// Hands the current fix to a listener as soon as it is attached.
class GoogleLocationSource internal constructor(
    private val listenerRef: Ref.ObjectRef<LocationSource.OnLocationChangedListener?>,
    private val currentFix: MutableState<Location?>,
) : LocationSource {
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        listenerRef.element = listener
        // When no fix is known yet, nothing is delivered on activation.
        currentFix.value?.let(listener::onLocationChanged)
    }

    override fun deactivate() {
        listenerRef.element = null
    }
}
