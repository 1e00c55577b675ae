/*
 * Turns pinch and drag gestures into a zoom level and a crop-window position held in shared
 * Compose states. Zoom is clamped to 1..3. The window's size on each axis is derived from ratio,
 * source and zoom as a fraction of the image. Positions x and y are each 0..1 across the room the
 * window still has to move.
 */
package app.lanlalix.android

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

class CoverRegionPanZoomHandler(
    private val ratio: Float,
    private val source: Float,
    private val zoomState: MutableFloatState,
    private val viewportState: MutableState<IntSize>,
    private val xState: MutableFloatState,
    private val yState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            zoomState.floatValue =
                (zoomState.floatValue * zoom).coerceIn(1f, 3f)
            // Example: ratio 1, source 2 and zoom 1 give width 0.5 and height 1, so only x can
            // move.
            val width = min(1f, ratio / source) / zoomState.floatValue
            val height = min(1f, source / ratio) / zoomState.floatValue
            // Pan in pixels is mapped onto the 0..1 range the crop window can still move through.
            if (viewportState.value.width > 0 && width < .999f) {
                // With width 0.5 in a 400 px viewport, a pan of -100 px raises x by
                // 100/400*0.5/0.5 = 0.25. The .999 guard keeps 1 - width away from zero.
                xState.floatValue = (
                    xState.floatValue -
                        pan.x / viewportState.value.width * width /
                        (1f - width)
                    ).coerceIn(0f, 1f)
            }
            if (viewportState.value.height > 0 &&
                height < .999f
            ) {
                yState.floatValue = (
                    yState.floatValue -
                        pan.y / viewportState.value.height * height /
                        (1f - height)
                    ).coerceIn(0f, 1f)
            }
        }
    }
}
