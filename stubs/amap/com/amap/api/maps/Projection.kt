// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import android.graphics.Point
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.VisibleRegion
import kotlin.math.floor
import kotlin.math.pow

/**
 * A plain equirectangular projection around the camera target: the world is 256 * 2^zoom pixels
 * wide for 360 degrees, on both axes, and the target sits at the centre of a width x height view.
 */
class Projection(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    private val pixelsPerDegree = 256.0 * 2.0.pow(camera.zoom.toDouble()) / 360.0

    fun toScreenLocation(latLng: LatLng) = Point(
        floor((latLng.longitude - camera.target.longitude) * pixelsPerDegree + width / 2.0 + 0.5).toInt(),
        floor((camera.target.latitude - latLng.latitude) * pixelsPerDegree + height / 2.0 + 0.5).toInt(),
    )

    internal fun fromScreenLocation(x: Float, y: Float) = LatLng(
        camera.target.latitude - (y - height / 2.0) / pixelsPerDegree,
        camera.target.longitude + (x - width / 2.0) / pixelsPerDegree,
    )

    val visibleRegion: VisibleRegion
        get() {
            val halfLat = height / 2.0 / pixelsPerDegree
            val halfLon = width / 2.0 / pixelsPerDegree
            val (lat, lon) = camera.target
            return VisibleRegion(LatLngBounds(
                LatLng((lat - halfLat).coerceIn(-90.0, 90.0), (lon - halfLon).coerceIn(-180.0, 180.0)),
                LatLng((lat + halfLat).coerceIn(-90.0, 90.0), (lon + halfLon).coerceIn(-180.0, 180.0)),
            ))
        }
}
