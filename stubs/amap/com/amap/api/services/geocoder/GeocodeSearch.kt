// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.LatLonPoint

/** A reverse-geocoding request: the point, the search radius in metres, and its coordinate type. */
class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)

/** A reverse-geocoding answer. */
class RegeocodeAddress(val formatAddress: String)

/** Reverse geocoding that finds nothing: every lookup gives null. */
class GeocodeSearch(context: Context) {
    fun getFromLocation(query: RegeocodeQuery): RegeocodeAddress? = null
}
