/*
 * Renders a spot's notes from state the caller owns. It shows a loading bar, a retry button or an
 * empty message, then the note rows, then a button that opens the gallery. Retry only bumps a
 * shared counter, so the code that loads the notes must watch that counter.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Notes section of the spot page: loading state, retry, note rows and a link to the full notes gallery.
@Composable
internal fun SpotNotesSection(
    model: LanlaLixModel,
    spot: MutableState<JSONObject>,
    notes: MutableState<JSONObject>,
    notesLoading: MutableState<Boolean>,
    notesFailed: MutableState<Boolean>,
    notesRetry: MutableIntState,
    open: (String, JSONObject) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 22.dp)
            .testTag("spot-notes-section"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(t("photos.caption"), style = MaterialTheme.typography.titleMedium)
        Text(
            t("spot.notes.hint"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Loading wins over failure, and the three branches exclude each other; the note rows
        // below still render in every state from whatever notes.value currently holds.
        if (notesLoading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else if (notesFailed.value) {
            // Nothing is fetched here; the reload happens only if code elsewhere observes
            // notesRetry changing.
            StudioSecondaryButton({ notesRetry.intValue = notesRetry.intValue + 1 }, Modifier.fillMaxWidth()) {
                Text(t("common.retry"))
            }
        } else if (objects(notes.value, "items").isEmpty()) {
            Text(
                t("spot.notes.empty"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        objects(notes.value, "items").forEachIndexed { index, note ->
            ShootingNoteRow(model, note, open)
            // Dividers go only between rows: with 3 items lastIndex is 2, so dividers follow
            // indices 0 and 1.
            if (index < objects(notes.value, "items").lastIndex) {
                HorizontalDivider()
            }
        }
        // A non-blank next_cursor means more pages exist, so the link to all notes appears only
        // then.
        if (str(notes.value, "next_cursor").isNotBlank()) {
            // The spot is reparsed from its string into a new JSONObject, so adding "notes" leaves
            // spot.value unchanged.
            StudioSecondaryButton(
                { open("gallery", JSONObject(spot.value.toString()).put("notes", true)) },
                Modifier.fillMaxWidth(),
            ) {
                Text(t("spot.notes.all"))
                Spacer(Modifier.weight(1f))
                // optInt yields 0 when "total" is missing or not numeric.
                Text(notes.value.optInt("total").toString())
                Icon(Icons.Outlined.NorthEast, null, Modifier.size(16.dp))
            }
        }
    }
}
