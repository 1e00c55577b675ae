// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

/** The map's control flags, only kept. */
class UiSettings {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = false
}
