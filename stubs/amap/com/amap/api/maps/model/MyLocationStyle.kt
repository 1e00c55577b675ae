// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** How the map would show its own location; each setter returns the style for chaining. */
class MyLocationStyle {
    private var fillColor = 0
    private var stroke = 0
    private var icon: BitmapDescriptor? = null
    private var anchorU = 0.5f
    private var anchorV = 0.5f
    private var type = 0

    fun radiusFillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = apply { stroke = color }
    fun myLocationIcon(icon: BitmapDescriptor) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun myLocationType(type: Int) = apply { this.type = type }
}
