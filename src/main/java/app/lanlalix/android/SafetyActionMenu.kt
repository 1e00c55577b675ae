/*
 * Shows an overflow menu with a Report item and an optional Block item, plus a page that blocks a
 * person after confirmation. The menu keeps its own open flag and clears it before calling the
 * chosen callback. The block page enables its button from model state and the person's id.
 * Pressing it opens a confirmation dialog. Confirming sends a PUT inside model.action, then calls
 * model.changed and onClose.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
fun SafetyActionMenu(onReport: () -> Unit, onBlock: (() -> Unit)?) {
    // The open flag is remembered local state, so the menu starts closed and each item sets it
    // false before calling its callback.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.testTag("detail-report")) {
            Icon(Icons.Filled.MoreVert, null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(t("safety.report")) },
                onClick = {
                    expanded = false
                    onReport()
                },
                leadingIcon = { Icon(Icons.Filled.Flag, null) },
            )
            // When onBlock is null the Block item is left out entirely, so the menu holds only
            // Report.
            onBlock?.let {
                DropdownMenuItem(
                    text = { Text(t("safety.block")) },
                    onClick = {
                        expanded = false
                        it()
                    },
                    leadingIcon = { Icon(Icons.Filled.Block, null) },
                )
            }
        }
    }
}

/**
 * Blocking takes two steps: the button only sets confirming, and the request runs only from the
 * confirm callback of ConfirmAction.
 */
@Composable
fun BlockUserPage(model: LanlaLixModel, person: JSONObject, onClose: () -> Unit) {
    var confirming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Text(t("safety.blockHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // If no user is signed in, model.user is null and the id is compared with null, so only
        // the busy and blank-id checks can disable the button.
        StudioSecondaryButton(
            onClick = { confirming = true },
            modifier = Modifier.fillMaxWidth(),
            // Users without an id, and the signed-in user themself, cannot be blocked
            enabled = !model.busy && str(person, "id").isNotBlank() && str(person, "id") != model.user?.let { str(it, "id") },
        ) {
            Text(t("safety.block"))
        }
    }
    if (confirming) {
        ConfirmAction("safety.block", t("safety.blockHint"), { confirming = false }, {
            // confirming is cleared before the request starts, so the dialog closes without
            // waiting for the request.
            confirming = false
            model.action {
                // The path is built from the person's id passed through model.repo.segment, and
                // the body sets blocked to true.
                model.repo.api.request("/api/my/blocks/${model.repo.segment(str(person, "id"))}", "PUT", json("blocked" to true))
                // These calls follow the request in the same block, so they run only if request
                // returns normally.
                model.changed()
                onClose()
            }
        })
    }
}
