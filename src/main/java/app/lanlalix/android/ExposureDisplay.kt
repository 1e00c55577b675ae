/*
 * Formats a raw shutter-speed string for display. It accepts plain or fractional seconds, such as
 * "2" or "1/250", shows values of a second or more as seconds and shorter ones as a reciprocal
 * fraction. If the value can't be parsed, or is zero or negative, the trimmed input is returned
 * unchanged.
 */
package app.lanlalix.android

import java.math.BigDecimal
import java.math.RoundingMode

fun shutterDisplay(raw: String): String {
    // Strips a trailing seconds unit, ignoring case, so "1/250s" parses as a fraction.
    val value = raw.trim()
        .replace(Regex("(?i)\\s*(?:seconds?|secs?|s|秒)\\s*$"), "")
        .trim()

    val parts = value.split('/').map { it.trim().toDoubleOrNull() }
    val seconds = when (parts.size) {
        1 -> parts[0]
        2 -> {
            val numerator = parts[0]
            val denominator = parts[1]
            if (numerator == null || denominator == null || denominator == 0.0) {
                null
            } else {
                numerator / denominator
            }
        }
        else -> null
    }
    if (seconds == null || !seconds.isFinite() || seconds <= 0) {
        return raw.trim()
    }

    if (seconds >= 1) {
        return "${shutterDisplayNumber(seconds)} s"
    }

    val reciprocal = 1 / seconds
    if (!reciprocal.isFinite()) {
        return raw.trim()
    }
    // For example, 0.004 gives a reciprocal of 250, shown as "1/250 s".
    return "1/${shutterDisplayNumber(Math.rint(reciprocal).coerceAtLeast(1.0))} s"
}

/**
 * Rounds to six decimals and drops trailing zeros, so 30.0 shows as "30" and 2.5 as "2.5".
 */
private fun shutterDisplayNumber(value: Double): String =
    BigDecimal.valueOf(value)
        .setScale(6, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
