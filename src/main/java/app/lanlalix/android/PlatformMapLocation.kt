/*
 * Wraps the platform LocationManager so one callback gets fixes only while it is set, the app is
 * in the foreground and coarse location is granted. activate and resume store state and call
 * restart, which first tears everything down through stop. It then reports a recent last-known
 * fix, asks for a one-shot current fix on API 30 and up, and subscribes the shared listener to
 * each enabled provider. pause and deactivate clear that state and stop. Provider enable or
 * disable events run a full restart, and the callback always receives a copy of the Location.
 */
package app.lanlalix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat

class PlatformMapLocation(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var callback: ((Location) -> Unit)? = null
    private var foreground = false
    private var listening = false
    /**
     * Holds the signals of pending one-shot requests so stop can cancel them. The list is emptied
     * on every stop.
     */
    private val firstFixRequests = mutableListOf<CancellationSignal>()

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Foreground and permission are checked again on delivery because either can change
            // after registration.
            if (foreground && permitted()) callback?.invoke(Location(location))
        }

        // A full restart picks the provider set again, so a newly enabled provider is added and a
        // disabled one dropped.
        override fun onProviderEnabled(provider: String) = restart()
        override fun onProviderDisabled(provider: String) = restart()

        @Deprecated("Legacy platform callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    private fun permitted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun providers(): List<String> {
        val fine =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // GPS is kept only with fine permission. A provider whose enabled check throws counts as
        // disabled.
        return listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
        ).filter { provider ->
            (provider != LocationManager.GPS_PROVIDER || fine) &&
                runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }
    }

    fun activate(value: (Location) -> Unit) {
        callback = value
        restart()
    }

    fun deactivate() {
        callback = null
        stop()
    }

    fun resume() {
        foreground = true
        restart()
    }

    fun pause() {
        foreground = false
        stop()
    }

    private fun stop() {
        firstFixRequests.forEach { it.cancel() }
        firstFixRequests.clear()
        runCatching { manager.removeUpdates(listener) }
        listening = false
    }

    private fun restart() {
        stop()
        // restart always unregisters first, so repeated calls never stack listeners or pending
        // requests.
        if (!foreground || callback == null || !permitted()) return
        val providers = providers()

        // Report the newest last-known fix that is at most five minutes old.
        providers
            .mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                }
            }
            .filter {
                val age = SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos
                // Ages are in nanoseconds. A fix stamped ahead of the current clock gives a
                // negative age and falls outside the range.
                age in 0..300_000_000_000L
            }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?.let { callback?.invoke(Location(it)) }

        providers.forEach { provider ->
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    firstFixRequests += signal
                    manager.getCurrentLocation(
                        provider,
                        signal,
                        context.mainExecutor,
                    ) { location ->
                        if (location != null && foreground && permitted()) {
                            callback?.invoke(Location(location))
                        }
                    }
                }
                // Asks for updates at most every 5,000 ms and 5 m of movement, delivered to the
                // shared listener on the main looper.
                manager.requestLocationUpdates(
                    provider,
                    5_000L,
                    5f,
                    listener,
                    Looper.getMainLooper(),
                )
                listening = true
            } catch (_: SecurityException) {
                // This cancels every request made so far and resets listening. The loop still goes
                // on to the remaining providers.
                stop()
            } catch (_: IllegalArgumentException) {
                // Provider is no longer available; retain the remaining providers.
            }
        }
    }

    /**
     * Becomes true once any provider registers, and false after stop.
     */
    internal fun isListening(): Boolean = listening
}
