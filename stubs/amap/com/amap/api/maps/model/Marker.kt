// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** A marker kept in its map's list (made by AMap.addMarker) until removed or cleared. */
class Marker(options: MarkerOptions, private val owner: MutableCollection<Marker>) {
    var position: LatLng = options.markerPosition ?: LatLng(0.0, 0.0)
    var title: String? = options.markerTitle
    var isDraggable: Boolean = options.markerDraggable
    var icon: BitmapDescriptor? = options.markerIcon
    var `object`: Any? = null

    fun remove() { owner.remove(this) }
}
