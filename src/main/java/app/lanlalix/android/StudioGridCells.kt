package app.lanlalix.android

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

class StudioGridCells(private val count: Int) : GridCells {
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> {
        if (count == 1) return listOf(availableSize)
        val edge = 20.dp.roundToPx(); val gap = 7.dp.roundToPx()
        // Floored at count so each cell keeps at least 1px. At 1x density, 3 cells in 400px give
        // content 332 and cells 138, 125, 137.
        val content = (availableSize - edge * 2 - gap * 2 * (count - 1)).coerceAtLeast(count)
        // Spread the remainder over the first cells; outer cells carry the edge padding, inner sides half a gap each.
        return List(count) { i -> content / count + (if (i < content % count) 1 else 0) +
            (if (i == 0) edge else gap) + (if (i == count - 1) edge else gap) }
    }
}
