/*
 * Shows one spot on a map inside a full-screen dialog, with its position description, a recenter
 * button, a navigation button and, when the spot names a subject, a badge that calls onSubject.
 * FullScreenPanel supplies the dialog, a title row with a close button, and the column that holds
 * the map and controls. The map is always given just this spot and a camera intent built from the
 * spot's own coordinates.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/** The spot's map over the whole screen, with its address, directions and, when it names one, its subject. */
@Composable
fun FocusedSpotMap(model: LanlaLixModel, spot: JSONObject, onClose: () -> Unit, onSubject: () -> Unit) {
    val context = LocalContext.current
    // Each recenter gives the map a new intent key, so it moves back to the spot.
    var recenter by remember { mutableIntStateOf(0) }
    FullScreenPanel(spot.str("name"), onClose, "focused-spot-map") {
        // The intent key joins the spot id and the counter, e.g. id s7 gives s7-0, then s7-1 after
        // one tap. org.json's optDouble yields NaN when a coordinate is missing. weight(1f) gives
        // the map the height left after the title row and the controls column.
        NativeMap(
            listOf(spot),
            MapIntent("${spot.str("id")}-$recenter", spot.optDouble("latitude"), spot.optDouble("longitude"), 17.5f),
            useAmap(context), true, {}, Modifier.fillMaxWidth().weight(1f),
        )
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PositionDescription(spot)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton({ recenter++ }, content = recenterIconContent)
                TextButton({ navigatePosition(context, spot) }, content = navigateButtonWideContent)
                // isNotBlank hides the badge when the subject is missing, empty or only
                // whitespace.
                if (spot.str("subject").isNotBlank()) Surface(onSubject, Modifier.testTag("focused-map-subject"), shape = MaterialTheme.shapes.medium, content = exploreBadgeContent)
            }
        }
    }
}

/** A dialog over the whole screen with a title and a close button above [content]. */
@Composable
internal fun FullScreenPanel(title: String, onClose: () -> Unit, tag: String, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the dialog span the screen, and a dismiss
    // request such as back calls onClose just as the close button does.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().testTag(tag)) {
            // Because the dialog covers the whole screen, safeDrawingPadding keeps the title and
            // content clear of system bars and cutouts.
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    Box(Modifier.weight(1f).padding(12.dp)) { AuthoredText(title, style = MaterialTheme.typography.titleMedium) }
                    IconButton(onClose, content = closeIconContent)
                }
                // content runs in this Column's scope, so callers can size children with weight,
                // as the map does.
                content()
            }
        }
    }
}
