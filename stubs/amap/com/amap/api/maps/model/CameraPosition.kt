// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps.model

/** Where the camera looks and how close. */
data class CameraPosition(val target: LatLng, val zoom: Float)
