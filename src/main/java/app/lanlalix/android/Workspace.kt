package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom inset (dp) provided through composition; defaults to 0dp.
 */
val LocalStudioBottomInset: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

/** Bottom inset of 80dp plus 16dp scaled by the active font scale. */
@Composable
fun studioBottomInset(): Float = (80.dp + 16.dp * LocalDensity.current.fontScale).value
