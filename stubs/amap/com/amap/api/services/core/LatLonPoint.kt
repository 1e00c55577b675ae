// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.services.core

/** A point for the search services, in degrees. */
data class LatLonPoint(val latitude: Double, val longitude: Double)
