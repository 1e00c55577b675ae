// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.log2

/** A change of camera; [applyTo] gives the new position for a view of the given size. */
class CameraUpdate internal constructor(private val change: (CameraPosition, Int, Int) -> CameraPosition) {
    fun applyTo(current: CameraPosition, width: Int, height: Int): CameraPosition = change(current, width, height)
}

object CameraUpdateFactory {
    private const val MIN_ZOOM = 2f
    private const val MAX_ZOOM = 20f

    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }

    /**
     * Centres on the middle of the bounds, at the largest zoom that fits them inside the view less
     * padding on every side (same equirectangular scale as [Projection]). Before the view has a
     * size the zoom stays as it was.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { current, width, height ->
        val (south, west) = bounds.southwest
        val (north, east) = bounds.northeast
        val centre = LatLng((south + north) / 2, (west + east) / 2)
        val room = listOf(width - 2 * padding to east - west, height - 2 * padding to north - south)
        val zoom = when {
            width <= 0 || height <= 0 -> current.zoom
            room.any { it.first <= 0 } -> MIN_ZOOM
            else -> room.filter { it.second > 0 }
                .map { (pixels, degrees) -> log2(pixels / degrees * 360.0 / 256.0) }
                .minOrNull()?.toFloat() ?: MAX_ZOOM
        }
        CameraPosition(centre, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
    }
}
