/*
 * Pairs a Compose drawing path with a column count.
 */
package app.lanlalix.android

import androidx.compose.ui.graphics.Path

internal data class LandPixels(val columns: Int, val path: Path)
