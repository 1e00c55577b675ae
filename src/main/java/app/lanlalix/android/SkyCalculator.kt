package app.lanlalix.android

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The sun's times for one day at one place, in the zone estimated from the longitude. A time is null
 * when the sun doesn't cross that altitude that day; [polar] is then "alwaysAbove" or "alwaysBelow".
 */
data class SkyResult(
    val zone: ZoneOffset,
    val sunrise: ZonedDateTime?,
    val sunset: ZonedDateTime?,
    /** Morning golden hour ends and evening golden hour starts with the sun 6° up. */
    val morningGoldenEnd: ZonedDateTime?,
    val eveningGoldenStart: ZonedDateTime?,
    /** Blue hour runs from the sun 6° below the horizon to sunrise, and from sunset back to 6° below. */
    val morningBlueStart: ZonedDateTime?,
    val eveningBlueEnd: ZonedDateTime?,
    val polar: String?,
    /** The lit fraction of the moon at local noon, 0 to 1. */
    val moonIllumination: Double,
)

/** Sun and moon on the device, from the sunrise equation (accurate to a minute or two). */
object SkyCalculator {
    private const val J2000 = 2451545.0
    private const val SYNODIC_MONTH = 29.530588853

    fun calculate(context: Context, latitude: Double, longitude: Double, date: LocalDate): SkyResult {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        val zone = ZoneOffset.ofHours((longitude / 15).roundToInt().coerceIn(-12, 14))
        // Julian day of the date's noon (UTC), then the mean solar noon at this longitude.
        val n = date.toEpochDay() + 2440588.0 - J2000 + 0.0008
        val mean = n - longitude / 360
        val anomaly = rad((357.5291 + 0.98560028 * mean) % 360)
        val center = 1.9148 * sin(anomaly) + 0.02 * sin(2 * anomaly) + 0.0003 * sin(3 * anomaly)
        val ecliptic = rad((deg(anomaly) + center + 180 + 102.9372) % 360)
        val transit = J2000 + mean + 0.0053 * sin(anomaly) - 0.0069 * sin(2 * ecliptic)
        val declination = asin(sin(ecliptic) * sin(rad(23.4397)))
        fun hourAngle(altitude: Double): Double? {
            val c = (sin(rad(altitude)) - sin(rad(latitude)) * sin(declination)) / (cos(rad(latitude)) * cos(declination))
            return if (c in -1.0..1.0) deg(acos(c)) / 360 else null
        }
        fun time(julian: Double) = Instant.ofEpochMilli(((julian - 2440587.5) * 86_400_000).toLong()).atZone(zone)
        fun rising(altitude: Double) = hourAngle(altitude)?.let { time(transit - it) }
        fun setting(altitude: Double) = hourAngle(altitude)?.let { time(transit + it) }
        val horizon = -0.833
        val polar = if (hourAngle(horizon) != null) null
            else if (sin(rad(latitude)) * sin(declination) > 0) "alwaysAbove" else "alwaysBelow"
        val age = ((transit - 2451550.1) % SYNODIC_MONTH + SYNODIC_MONTH) % SYNODIC_MONTH
        return SkyResult(
            zone, rising(horizon), setting(horizon), rising(6.0), setting(6.0), rising(-6.0), setting(-6.0), polar,
            (1 - cos(2 * PI * age / SYNODIC_MONTH)) / 2,
        )
    }

    private fun rad(degrees: Double) = degrees * PI / 180
    private fun deg(radians: Double) = radians * 180 / PI
}
