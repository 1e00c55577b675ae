// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** What a new marker starts with; each setter returns the options for chaining. */
class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerTitle: String? = null
    internal var markerDraggable = false
    internal var markerIcon: BitmapDescriptor? = null

    fun position(position: LatLng) = apply { markerPosition = position }
    fun title(title: String?) = apply { markerTitle = title }
    fun draggable(draggable: Boolean) = apply { markerDraggable = draggable }
    fun icon(icon: BitmapDescriptor?) = apply { markerIcon = icon }
}
