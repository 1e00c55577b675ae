/*
 * Lets the user edit a spot's name and subject and save them. Both fields start from the given
 * spot and survive configuration changes. Input is cut to 120 and 200 characters. Saving copies
 * the spot, puts in the trimmed fields and sends it through editSpot. It then calls model.changed
 * and onClose in that order, all inside model.action.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The creator edits the spot's name and subject; the server checks the spot's version. */
@Composable
fun SpotEditor(model: LanlaLixModel, spot: JSONObject, onClose: () -> Unit) {
    // rememberSaveable takes the initial value only once, so later changes to spot do not reset
    // what the user typed.
    var name by rememberSaveable { mutableStateOf(spot.str("name")) }
    var subject by rememberSaveable { mutableStateOf(spot.str("subject")) }
    Column(Modifier.fillMaxSize().padding(22.dp).verticalScroll(rememberScrollState()).testTag("spot-editor"), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        StudioTitle("spot.edit")
        // take(120) also trims pasted text that is too long, rather than rejecting it.
        StudioField(name, { name = it.take(120) }, "spots.name", required = true)
        StudioField(subject, { subject = it.take(200) }, "spots.subject")
        StudioPrimaryButton({
            model.action {
                // Parsing a copy leaves the caller's JSONObject untouched. Every other field of
                // the spot is sent unchanged.
                model.repo.editSpot(JSONObject(spot.toString()).put("name", name.trim()).put("subject", subject.trim()))
                // If editSpot throws, neither changed() nor onClose() runs, so the editor stays
                // open.
                model.changed()
                onClose()
            }
        }, Modifier.fillMaxWidth().testTag("spot-editor-save"), enabled = !model.busy && name.isNotBlank()) { Text(t("action.save")) }
    }
}
