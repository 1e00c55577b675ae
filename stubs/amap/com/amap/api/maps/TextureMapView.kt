// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/** An empty view holding an [AMap]; a tap on it reaches the map's touch and click listeners. */
class TextureMapView(context: Context) : FrameLayout(context) {
    val map: AMap = AMap(this)
    private var downX = 0f
    private var downY = 0f

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onDestroy() = Unit

    override fun onTouchEvent(event: MotionEvent): Boolean {
        map.touchListener?.onTouch(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> if (hypot(event.x - downX, event.y - downY) < ViewConfiguration.get(context).scaledTouchSlop) {
                val point = map.projection.fromScreenLocation(event.x, event.y)
                if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) map.longClickListener?.onMapLongClick(point)
                else map.clickListener?.onMapClick(point)
            }
        }
        return true
    }
}
