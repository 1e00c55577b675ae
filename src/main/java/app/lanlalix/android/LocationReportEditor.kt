/*
 * Builds a location report for one spot. The user chooses which position is wrong (spot or
 * subject), picks a suggested position in a full-screen picker, and gives a reason of up to 500
 * characters. The send button stays disabled while busy, and until a position has been picked and
 * the reason is not blank. submitLocationReport then receives the spot together with all of the
 * form's state objects.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/** Reports that the spot's standing point or its subject is in the wrong place, with the right place and a reason. */
@Composable
fun LocationReportEditor(model: LanlaLixModel, spot: JSONObject, close: () -> Unit) {
    val context = LocalContext.current
    // Starts on "spot"; the segments switch it between "spot" and "subject".
    val target = remember { mutableStateOf("spot") }
    val reason = remember { mutableStateOf("") }
    // Stays null until the picker returns a position, which keeps the send button disabled.
    val point = remember { mutableStateOf<JSONObject?>(null) }
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(22.dp).verticalScroll(rememberScrollState()).testTag("location-report"), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        StudioTitle("locationIssue.report", "locationIssue.reportHint")
        AuthoredText(spot.str("name"))
        Text(t("locationIssue.target"))
        // The chosen value also tells the picker whether the subject is being placed.
        StudioSegments(listOf("spot" to "locationIssue.targetSpot", "subject" to "locationIssue.targetSubject"), target.value, { target.value = it }, fillWidth = true)
        StudioSecondaryButton({ picking = true }, Modifier.fillMaxWidth().testTag("location-report-pick")) { Text(t("locationIssue.suggest")) }
        point.value?.let { PositionDescription(it) }
        // take(500) drops anything past 500 characters, including from pastes.
        StudioField(reason.value, { reason.value = it.take(500) }, "locationIssue.reason", minLines = 3, required = true)
        StudioPrimaryButton(
            { model.action { submitLocationReport(context, model, spot, close, point, target, reason) } },
            Modifier.fillMaxWidth().testTag("location-report-send"),
            enabled = !model.busy && point.value != null && reason.value.isNotBlank(),
        ) { Text(t("locationIssue.send")) }
    }
    if (picking) Dialog({ picking = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        // On first open the picker starts from a copy of the spot. Afterwards it starts from the
        // last picked point, so reopening continues from the previous choice.
        PositionPicker(point.value ?: JSONObject(spot.toString()), target.value == "subject", { picking = false }) {
            // Picking only stores the point and closes the dialog; nothing is sent before the send
            // button.
            point.value = it
            picking = false
        }
    }
}
