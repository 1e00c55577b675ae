/*
 * Turns the picked position into an address text for the locale; a null locale throws
 * NullPointerException.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.Locale

internal suspend fun resolveLocationAddress(context: Context, locale: Locale?, value: MutableState<JSONObject>): String {
    return PositionAddress.resolve(context, value.value, locale!!)
}
