// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** A latitude/longitude rectangle from its south-west to its north-east corner. */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /** Grows the smallest rectangle holding every included point. */
    class Builder {
        private var south = Double.NaN
        private var west = Double.NaN
        private var north = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder = apply {
            if (south.isNaN()) { south = point.latitude; north = point.latitude; west = point.longitude; east = point.longitude }
            south = minOf(south, point.latitude); north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude); east = maxOf(east, point.longitude)
        }

        fun build(): LatLngBounds {
            check(!south.isNaN()) { "no point included" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        fun builder() = Builder()
    }
}
