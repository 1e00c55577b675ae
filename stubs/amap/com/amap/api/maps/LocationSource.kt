// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import android.location.Location

/** Feeds fixes to the map while it shows its location. */
interface LocationSource {
    fun activate(listener: OnLocationChangedListener)
    fun deactivate()

    interface OnLocationChangedListener {
        fun onLocationChanged(location: Location)
    }
}
