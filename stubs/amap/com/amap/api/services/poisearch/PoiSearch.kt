// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.LatLonPoint

/** A place the search could return. */
class PoiItem(
    val poiId: String,
    val title: String?,
    val latLonPoint: LatLonPoint?,
    val provinceName: String?,
    val cityName: String?,
    val adName: String?,
    val snippet: String?,
)

/** One page of search results. */
class PoiResult(val query: PoiSearch.Query?, val pois: List<PoiItem>)

/** Place search that finds nothing: keyword searches return no places, id lookups return null. */
class PoiSearch(context: Context, private val query: Query?) {
    class Query(val keyword: String, val type: String, val city: String) {
        var pageSize = 20
        var pageNum = 0
        var cityLimit = false
    }

    /** Never null here; nullable as the callers treat it. */
    fun searchPOI(): PoiResult? = PoiResult(query, emptyList())
    fun searchPOIId(id: String): PoiItem? = null
}
