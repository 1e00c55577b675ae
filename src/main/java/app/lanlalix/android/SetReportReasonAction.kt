/*
 * Shows a form that reports the item's kind and id with one of a fixed list of reasons and an
 * optional note. The chosen reason lives in one remembered state that the rows, the hints and the
 * send button all read. Each row writes it through its own action object bound to that row's
 * reason. Sending runs inside the model's action wrapper, and close is reached only after the
 * request call returns.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Click handler for one reason row; it holds its reason as a field, so each row writes its own
 * value into the shared state.
 */
private class SetReportReasonAction(
    private val reason: String,
    private val value: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        value.value = reason
    }
}

/** The reasons a report can give, as the server and the safety.reason.* texts name them. */
val reportReasons = listOf("spam", "harassment", "privacy", "rights", "unsafe", "ai", "other")

/**
 * Reports [item] ({kind: photo, spot or user, id}) with a reason and a note; the server opens a
 * safety case for it, and the editor closes.
 */
@Composable
fun ReportEditor(model: LanlaLixModel, item: JSONObject, close: () -> Unit) {
    // Starts empty, and the send button stays disabled while it is blank, so no report can be sent
    // without a reason.
    val reason = remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("report-editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(t("safety.reportHint"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(t("safety.reason"), style = MaterialTheme.typography.titleSmall)
        reportReasons.forEach { value ->
            Row(
                Modifier.fillMaxWidth().selectable(reason.value == value, role = Role.RadioButton, onClick = SetReportReasonAction(value, reason)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null because the selectable row handles the tap; the button only
                // shows whether this row's reason is chosen.
                RadioButton(reason.value == value, onClick = null)
                Text(t("safety.reason.$value"), Modifier.padding(start = 12.dp))
            }
        }
        // The "ai" reason also gets an authenticity hint on the note field; other reasons pass an
        // empty hint.
        if (reason.value == "ai") Text(t("safety.aiReviewHint"), style = MaterialTheme.typography.bodySmall)
        StudioField(note, { note = it }, "safety.note", hint = if (reason.value == "ai") "safety.reportAuthenticityHint" else "", minLines = 3)
        // Enabled only while the model is not busy and a reason has been picked.
        StudioPrimaryButton({
            model.action {
                // The note is sent as typed, even when empty.
                model.repo.api.request("/api/reports", "POST", json("kind" to item.str("kind"), "id" to item.str("id"), "reason" to reason.value, "note" to note))
                close()
            }
        }, Modifier.fillMaxWidth().testTag("report-send"), enabled = !model.busy && reason.value.isNotBlank()) { Text(t("safety.send")) }
    }
}
