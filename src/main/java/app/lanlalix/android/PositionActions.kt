/*
 * Compose pieces for a spot or position detail screen: a lazy-list item that draws a spot's timing
 * section, and a row of actions for a position JSON object. One action copies the address to the
 * clipboard and flags the copy, and the other opens directions. navigatePosition picks a map
 * service through useAmap, builds its directions URL from the position's coordinates and passes it
 * to external.
 */
package app.lanlalix.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Timing item of the spot page: a divider followed by the spot's timing section.
@Composable
internal fun LazyItemScope.spotTimingItem(model: LanlaLixModel, spot: MutableState<JSONObject>) {
    // Reading spot.value here makes the item recompose when a new JSONObject is put into the
    // state, but editing the held object in place does not trigger it.
    Column(Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
        HorizontalDivider()
        TimingSection(spot.value, model.repo)
    }
}

@Composable
fun PositionActions(position: JSONObject, showNavigation: Boolean = true) {
    val context = LocalContext.current
    val address = str(position, "address")
    // Keyed on the address, so the copied flag goes back to false when a different address
    // arrives; otherwise it stays true after the first copy.
    val copied = remember(address) { mutableStateOf(false) }
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // A blank address, such as one made only of spaces, hides the copy button entirely.
        if (str(position, "address").isNotBlank()) {
            TextButton(
                onClick = {
                    context.getSystemService(Context.CLIPBOARD_SERVICE)
                        .let { it as ClipboardManager }
                        .setPrimaryClip(ClipData.newPlainText("LanlaLix", str(position, "address")))
                    copied.value = true
                },
                modifier = Modifier.testTag("copy-address"),
            ) {
                // The icon and label both follow the copied flag, switching to a check mark and
                // the copied text after a copy.
                Icon(
                    if (copied.value) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                    null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(t(if (copied.value) "address.copied" else "address.copy"))
            }
        }
        if (showNavigation) {
            // Directions take the whole position object rather than the address text.
            TextButton(onClick = { navigatePosition(context, position) }) {
                Icon(Icons.Outlined.Navigation, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(t("nav.google"))
            }
        }
    }
}

// Opens directions to the position, in Amap when preferred, otherwise in Google Maps.
fun navigatePosition(context: Context, position: JSONObject) {
    // Amap wants longitude first, and Google wants latitude first. For example, latitude 31.2 and
    // longitude 121.5 give to=121.5,31.2 for Amap and destination=31.2,121.5 for Google. optDouble
    // yields NaN for a missing key.
    val url = if (useAmap(context)) {
        val lng = position.optDouble("longitude")
        val lat = position.optDouble("latitude")
        "https://uri.amap.com/navigation?to=$lng,$lat&coordinate=wgs84&callnative=1"
    } else {
        val lat = position.optDouble("latitude")
        val lng = position.optDouble("longitude")
        "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"
    }
    external(context, url)
}
