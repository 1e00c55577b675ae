// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import android.content.Context
import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Converts GPS (WGS-84) coordinates to the GCJ-02 system the map uses, with the publicly documented
 * offset formula on the Krasovsky ellipsoid. Points outside China's rough bounding box are unchanged.
 */
class CoordinateConverter(context: Context) {
    enum class CoordType { GPS }

    private var type = CoordType.GPS
    private var point: LatLng? = null

    fun from(type: CoordType): CoordinateConverter = apply { this.type = type }
    fun coord(latLng: LatLng): CoordinateConverter = apply { point = latLng }

    fun convert(): LatLng {
        val p = checkNotNull(point) { "coord() was not called" }
        return when (type) { CoordType.GPS -> wgsToGcj(p.latitude, p.longitude) }
    }

    private companion object {
        const val A = 6378245.0
        const val EE = 0.00669342162296594323

        fun outOfChina(lat: Double, lon: Double) = lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271

        fun wgsToGcj(lat: Double, lon: Double): LatLng {
            if (outOfChina(lat, lon)) return LatLng(lat, lon)
            val x = lon - 105.0
            val y = lat - 35.0
            val radLat = lat / 180.0 * PI
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            val sqrtMagic = sqrt(magic)
            val dLat = transformLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
            val dLon = transformLon(x, y) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return LatLng(lat + dLat, lon + dLon)
        }

        fun transformLat(x: Double, y: Double) =
            -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0

        fun transformLon(x: Double, y: Double) =
            300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    }
}
