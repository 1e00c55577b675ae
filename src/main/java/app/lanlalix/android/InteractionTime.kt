/*
 * Turns the time since a Unix-seconds timestamp into a wide, locale-aware phrase with at most two
 * units.
 */
package app.lanlalix.android

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale

fun interactionDuration(createdAt: Long, locale: Locale, now: Long = System.currentTimeMillis() / 1000): String {
    // Non-positive timestamps give an empty string, and future times are clamped to zero seconds.
    if (createdAt <= 0) return ""; val seconds = (now - createdAt).coerceAtLeast(0)
    val days = seconds / 86400; val hours = seconds % 86400 / 3600; val minutes = seconds % 3600 / 60
    val parts = when {
        // For example, 90061 seconds gives 1 day and 1 hour, and the minutes are dropped.
        days > 0 -> listOf(Measure(days, MeasureUnit.DAY), Measure(hours, MeasureUnit.HOUR))
        hours > 0 -> listOf(Measure(hours, MeasureUnit.HOUR), Measure(minutes, MeasureUnit.MINUTE))
        else -> listOf(if (minutes > 0) Measure(minutes, MeasureUnit.MINUTE) else Measure(seconds, MeasureUnit.SECOND))
    }
    return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).formatMeasures(*parts.toTypedArray())
}
