/*
 * Projects latitude and longitude onto a 2:1 map centred in the view, scaled by zoom and shifted
 * by pan, and limits pan so the map stays near the view. It also stacks labels so they avoid
 * overlapping. point and clamp use the same zoom-1 width.
 */
package app.lanlalix.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.floor

object WorldMapProjection {
    fun point(latitude: Double, longitude: Double, size: Size, zoom: Float, pan: Offset): Offset {
        // A 1000×400 view gives 800, so a 2:1 map fits at zoom 1.
        val mapWidthAtUnitZoom = minOf(size.width, size.height * 2f)
        val mapWidthAtCurrentZoom = mapWidthAtUnitZoom * zoom
        val x = size.width / 2f + (((longitude / 360.0) * mapWidthAtCurrentZoom).toFloat()) + pan.x
        // Map height is half its width: at width 800, latitude 90 lands 200 above centre.
        val y = size.height / 2f - (((latitude / 180.0) * mapWidthAtCurrentZoom / 2.0).toFloat()) + pan.y
        return Offset(x, y)
    }

    /**
     * Here size is the label size. Labels are placed top to bottom, 24 below their point, and are
     * pushed under earlier labels sharing a horizontal cell.
     */
    fun labelPositions(points: List<Pair<String, Offset>>, size: Size): Map<String, Offset> {
        val cellWidth = size.width + 4f
        val cellLowestY = mutableMapOf<Int, Float>()
        val labels = mutableMapOf<String, Offset>()
        points
            .sortedWith(compareBy<Pair<String, Offset>> { it.second.y }.thenBy { it.second.x }.thenBy { it.first })
            .forEach { (id, point) ->
                val left = floor((point.x - size.width / 2f) / cellWidth).toInt()
                val right = floor((point.x + size.width / 2f) / cellWidth).toInt()
                val previousLowestY = (left..right).mapNotNull { cellLowestY[it] }.maxOrNull() ?: -Float.MAX_VALUE
                val labelY = maxOf(point.y + 24f, previousLowestY + size.height / 2f + 4f)
                labels[id] = Offset(point.x, labelY)
                for (cell in left..right) {
                    cellLowestY[cell] = labelY + size.height / 2f
                }
            }
        return labels
    }

    fun clamp(pan: Offset, size: Size, zoom: Float): Offset {
        val mapWidthAtUnitZoom = minOf(size.width, size.height * 2f)
        val mapWidth = mapWidthAtUnitZoom * zoom
        val mapHeight = mapWidth / 2f
        // The extra 30 lets the map pan slightly past its edge, even when it is narrower than the
        // view.
        val horizontalLimit = maxOf(0f, (mapWidth - size.width) / 2f) + 30f
        val verticalLimit = maxOf(0f, (mapHeight - size.height) / 2f) + 30f
        return Offset(
            pan.x.coerceIn(-horizontalLimit, horizontalLimit),
            pan.y.coerceIn(-verticalLimit, verticalLimit)
        )
    }
}
