/*
 * Returns an address for a JSON point, showing a fallback at once and replacing it when a
 * localized lookup returns a non-blank result within twelve seconds.
 */
package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
internal fun localizedPositionAddress(point: JSONObject): String {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on the point's text and language tag, so a new point or locale rebuilds the fallback.
    var address by remember(point.toString(), locale.toLanguageTag()) {
        mutableStateOf(AddressLanguage.fallback(context, point, locale))
    }
    LaunchedEffect(point.toString(), locale.toLanguageTag()) {
        // Skips the lookup when the locale chosen for the point's country is English and the
        // fallback is not blank.
        if (
            AddressLanguage.locale(AddressLanguage.country(context, point), locale).language == "en" &&
            address.isNotBlank()
        ) return@LaunchedEffect
        try {
            // A timeout yields null, so the fallback stays.
            val localized = withTimeoutOrNull(12_000) {
                PositionAddress.resolve(context, point, locale)
            }
            if (!localized.isNullOrBlank()) address = localized
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // Keep the fallback address when resolving fails.
        }
    }
    return address
}
