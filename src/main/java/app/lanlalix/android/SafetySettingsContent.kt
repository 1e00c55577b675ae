/*
 * Shows the user's blocked accounts, each with an unblock button, followed by a row that opens the
 * cases view. The block list is fetched whenever model.revision changes, and each unblock calls
 * model.changed() once its request finishes.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun SafetySettingsContent(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val blocks = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on model.revision, so the list is fetched again after each change.
    // CancellationException is rethrown so that a cancelled load is not reported as an error. Any
    // other failure sets model.error and keeps the previous list.
    LaunchedEffect(model.revision) {
        try { blocks.value = model.repo.api.request("/api/my/blocks").objects("items") } catch (e: CancellationException) { throw e } catch (e: Exception) { model.error = errorKey(e) }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StudioSection("safety.blocked") {
            // This message also shows before the first load finishes and after a failed first
            // load.
            if (blocks.value.isEmpty()) {
                Text(t("safety.none"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

            }
            blocks.value.forEach { person ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(person.str("display_name"), modifier = Modifier.weight(1f))
                    // The button is disabled while model.busy is set.
                    TextButton(onClick = {
                        model.action {
                            // The id goes through model.repo.segment before it is placed in the
                            // path.
                            model.repo.api.request("/api/my/blocks/${model.repo.segment(person.str("id"))}", "PUT", json("blocked" to false))
                            model.changed()
                        }

                    }, enabled = !model.busy) {
                        Text(t("safety.unblock"))
                    }

                }
            }
        }
        // optInt returns 0 when case_unread is missing. The click passes an empty JSONObject.
        InboxActionRow(
            title = t("safety.cases"),
            count = model.activity.optInt("case_unread"),
            icon = Icons.Outlined.ChatBubbleOutline,
        ) { open("cases", JSONObject()) }
    }
}
