/*
 * Looks up a position's address text for the current locale and shows it, with loading and
 * unavailable states. The address resets and is fetched again whenever the position's JSON text or
 * the first locale changes. Once an address is found, a copy of the position carrying it goes to
 * PositionActions with navigation hidden, so only the copy button appears.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** A position's address, looked up for the app's language, with the button that copies it. */
@Composable
fun PositionDescription(position: JSONObject) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // Keyed like the effect below, so a new position or locale resets this to null, meaning
    // loading, before the lookup returns. A blank value means the lookup failed or found nothing.
    var address by remember(position.toString(), locale) { mutableStateOf<String?>(null) }
    LaunchedEffect(position.toString(), locale) {
        address = try {
            // A null result and any failure other than cancellation both become an empty string,
            // which shows as unavailable.
            positionDescriptionResolved(context, position, locale).orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        }
    }
    Column(Modifier.fillMaxWidth().testTag("position-description"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val shown = address
        Text(
            when {
                shown == null -> t("address.loading")
                shown.isBlank() -> t("address.unavailable")
                else -> shown
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // The position is copied through its string, so setting address does not change the
        // caller's object.
        if (!shown.isNullOrBlank()) PositionActions(JSONObject(position.toString()).put("address", shown), showNavigation = false)
    }
}
