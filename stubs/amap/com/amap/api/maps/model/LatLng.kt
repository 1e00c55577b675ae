// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** A point in the map's (GCJ-02) coordinates, in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)
