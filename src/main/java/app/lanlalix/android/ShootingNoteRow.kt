/*
 * Renders a note as a column with a tappable author row over a tappable caption, plus a circular
 * avatar that shows the name's first character until its image loads. Tapping the author calls
 * open with "profile" and a JSON object holding the author id. Tapping the caption calls open with
 * "photo" and the whole note. Avatar URLs go through the model's repo and default to a public
 * per-user avatar path.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

@Composable fun ShootingNoteRow(model: LanlaLixModel, note: JSONObject, open: (String, JSONObject) -> Unit) {
    val author = str(note, "author_id"); val name = str(note, "author")
    Column(Modifier.fillMaxWidth().testTag("shooting-note-${str(note, "id")}"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The click is disabled for a blank author id, so no profile opens with an empty id, but
        // the row keeps its minimum touch-target height.
        Row(Modifier.fillMaxWidth().heightIn(min = LanlaLixTheme.Layout.TouchTarget).clickable(enabled = !author.isBlank()) { open("profile", json("id" to author)) }.testTag("note-author-${str(note, "id")}"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 28 dp thumbnail is skipped when there is no author id, leaving only the name
            // text.
            if (author.isNotBlank()) PersonThumbnail(model, author, name, 28)
            Text(name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The caption is trimmed and limited to three lines, but the tap passes the full note
        // object on.
        Text(str(note, "caption").trim(), style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().heightIn(min = LanlaLixTheme.Layout.TouchTarget).clickable { open("photo", note) }.testTag("note-body-${str(note, "id")}"))
    }
}
@Composable fun PersonThumbnail(model: LanlaLixModel, id: String, name: String, size: Int, path: String = "") {
    // The flag is keyed on id and path, so showing another person or path resets it to false and
    // brings back the initial.
    var ready by remember(id, path) { mutableStateOf(false) }
    Box(Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant), Alignment.Center) {
        // The initial stays visible until the avatar image has loaded.
        if (!ready) Text(name.take(1), Modifier.testTag("avatar-initial-$id"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        // The image is drawn over the initial because later Box children sit on top. With id "42"
        // and no path, the URL comes from "/api/public/users/" plus segment("42") plus "/avatar".
        // onError clears the flag, so the initial reappears.
        AsyncImage(model = model.repo.api.url(path.ifBlank { "/api/public/users/${model.repo.segment(id)}/avatar" }), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().testTag("${if (ready) "avatar-ready" else "avatar-loading"}-$id"), onSuccess = { ready = true }, onError = { ready = false })
    }
}
