/*
 * Turns a capture JSON object into a labelled list of camera settings, normalizing each value into
 * a display string and keeping only non-blank ones. The section is drawn only when at least one
 * row survives, with each row pairing a translated label with a selectable value.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Camera capture summary: gathers make, model, lens, focal length, aperture, shutter and ISO
// and shows the non-blank ones.
@Composable
fun CaptureSummary(capture: JSONObject) {
    // Blank parts are dropped before joining, so there is no stray space, and distinct collapses
    // identical make and model, e.g. "X" and "X" give "X".
    val camera = listOf(str(capture, "cameraMake"), str(capture, "cameraModel")).filter { it.isNotBlank() }.distinct().joinToString(" ")
    val lens = cleanLens(str(capture, "lensModel"))
    // ifBlank turns an empty value into null so no unit is added to nothing: "50" becomes "50 mm",
    // while "50mm" stays as is.
    val focal = str(capture, "focalLength35mm").ifBlank { null }?.let { if (it.endsWith("mm")) it else "$it mm" }
    // "2.8" becomes "f/2.8"; a value already starting with "f/" is kept.
    val aperture = str(capture, "aperture").ifBlank { null }?.let { if (it.startsWith("f/")) it else "f/$it" }
    // Labels whose value is blank are filtered out; a null focal or aperture maps back to "" for
    // this, and "ISO 200" becomes "200".
    val rows = listOf(
        "capture.camera" to camera,
        "capture.lens" to lens,
        "capture.focal" to (focal ?: ""),
        "capture.aperture" to (aperture ?: ""),
        "capture.shutter" to shutterDisplay(str(capture, "exposureTime")),
        "capture.iso" to str(capture, "iso").removePrefix("ISO").trim(),
    ).filter { it.second.isNotBlank() }
    // With no rows the whole section is skipped, so no empty heading appears.
    if (rows.isNotEmpty()) StudioSection("capture.displayParameters") {
        rows.forEach { (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    label.t(),
                    modifier = Modifier.weight(0.4f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Labels take 0.4 and values 0.6 of the row width; values are end-aligned and can
                // be selected for copying.
                SelectionContainer(modifier = Modifier.weight(0.6f)) {
                    Text(value, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
