/*
 * Shows one location issue and offers actions according to its can_decide, can_correct and
 * can_close flags: approve or reject, proposing a new position through a full-screen picker, and
 * closing after a confirmation. The issue sits in a MutableState that is handed, together with the
 * shared note state, to each submit helper. Every action runs inside model.action. The action
 * buttons are disabled while model.busy is true.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * One location issue: the reported position and reason; the spot's creator approves or rejects it
 * or proposes another position, and the reporter or the creator closes it, as its flags allow.
 */
@Composable
fun LocationIssuePage(model: LanlaLixModel, item: JSONObject, close: () -> Unit, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // remember has no key, so the first item passed in stays; a different item on a later
    // recomposition is not picked up.
    val issue = remember { mutableStateOf(item) }
    val note = remember { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // Read once per composition; every flag and field below comes from this snapshot of the issue.
    val row = issue.value
    Column(Modifier.fillMaxSize().padding(22.dp).verticalScroll(rememberScrollState()).testTag("location-issue"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        StudioTitle("locationIssue.review")
        // The spot is fetched through model.repo inside model.action, and open receives the
        // fetched object rather than this row.
        TextButton({ model.action { open("spot", model.repo.spot(row.str("spot_id"))) } }) { AuthoredText(row.str("spot_name"), style = MaterialTheme.typography.titleMedium) }
        Text(t("locationIssue.state.${row.str("status")}"), color = MaterialTheme.colorScheme.primary)
        Text(t(if (row.str("target") == "subject") "locationIssue.targetSubject" else "locationIssue.targetSpot"))
        Text(t("locationIssue.proposed"), style = MaterialTheme.typography.titleSmall)
        PositionDescription(row)
        if (row.str("reason").isNotBlank()) StudioNotice(row.str("reason"))
        // The note field appears only when at least one action is allowed. take(500) keeps the
        // first 500 characters, so a 600-character paste is cut to 500.
        if (row.optBoolean("can_decide") || row.optBoolean("can_correct") || row.optBoolean("can_close")) {
            StudioField(note.value, { note.value = it.take(500) }, "locationIssue.reviewReason", minLines = 2)
        }
        if (row.optBoolean("can_decide")) {
            // Approve is enabled whenever no action is busy, with or without a note.
            StudioPrimaryButton({ model.action { submitLocationIssueDecision(model, true, close, issue, note) } }, Modifier.fillMaxWidth().testTag("location-issue-approve"), !model.busy) { Text(t("locationIssue.approve")) }
            // Rejecting needs a note.
            StudioSecondaryButton({ model.action { submitLocationIssueDecision(model, false, close, issue, note) } }, Modifier.fillMaxWidth().testTag("location-issue-reject"), !model.busy && note.value.isNotBlank()) { Text(t("review.reject")) }
        }
        // Proposing only opens the picker dialog; nothing is sent until a position is chosen.
        if (row.optBoolean("can_correct")) StudioSecondaryButton({ picking = true }, Modifier.fillMaxWidth().testTag("location-issue-propose"), !model.busy) { Text(t("locationIssue.propose")) }
        // Closing first sets the closing flag, which shows the confirmation below.
        if (row.optBoolean("can_close")) StudioSecondaryButton({ closing = true }, Modifier.fillMaxWidth().testTag("location-issue-close"), !model.busy) { Text(t("locationIssue.close")) }
    }
    // usePlatformDefaultWidth = false lets the picker span the screen instead of the default
    // dialog width.
    if (picking) Dialog({ picking = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        // The picker gets a copy made from the row's text, separate from the object held in issue.
        // The boolean is true when the issue targets the subject.
        PositionPicker(JSONObject(row.toString()), row.str("target") == "subject", { picking = false }) { chosen ->
            picking = false
            model.action {
                val value = mutableStateOf(chosen)
                // The city key is taken from the city nearest the chosen latitude and longitude,
                // or is empty when Cities.nearest returns null.
                val city = Cities.nearest(context, chosen.getDouble("latitude"), chosen.getDouble("longitude"))?.str("key").orEmpty()
                // The picker's address is used when not blank; otherwise resolveLocationAddress is
                // called with the context, locale and the chosen position's state.
                val address = chosen.str("address").ifBlank { resolveLocationAddress(context, locale, value) }
                // Address and city go in as new MutableStates, beside the shared issue and note
                // states.
                submitLocationIssueCorrection(model, close, issue, value, mutableStateOf(address), mutableStateOf(city), note)
            }
        }
    }
    // The confirm callback clears the flag before the close request starts, so the dialog is gone
    // while it runs.
    if (closing) ConfirmAction("locationIssue.close", t("locationIssue.closeConfirm"), { closing = false }) {
        closing = false
        model.action { closeLocationIssue(model, close, issue, note) }
    }
}
