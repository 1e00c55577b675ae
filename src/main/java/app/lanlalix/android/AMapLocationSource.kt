package app.lanlalix.android

import android.location.Location
import com.amap.api.maps.LocationSource
import kotlin.jvm.internal.Ref

// Hands the last known fix to a listener as soon as it is attached.
class AMapLocationSource internal constructor(
    private val listenerRef: Ref.ObjectRef<LocationSource.OnLocationChangedListener?>,
    private val lastFix: Ref.ObjectRef<Location?>,
) : LocationSource {
    /**
     * Replays the stored fix at once; with no fix yet, activation sends nothing.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        listenerRef.element = listener
        lastFix.element?.let(listener::onLocationChanged)
    }

    /**
     * Only the listener is cleared; the stored fix stays for the next activate.
     */
    override fun deactivate() {
        listenerRef.element = null
    }
}
