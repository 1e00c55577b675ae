/*
 * Calculates a sky result from a spot's latitude and longitude for the date currently held in the
 * state.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

fun skyResultForSpot(context: Context, spot: JSONObject, date: MutableState<LocalDate>): SkyResult? {
    return try {
        SkyCalculator.calculate(
            context,
            spot.getDouble("latitude"),
            spot.getDouble("longitude"),
            date.value
        )
    } catch (_: Throwable) {
        // Any throw, including a missing coordinate key, becomes null.
        null
    }
}
