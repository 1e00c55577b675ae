package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * Builds the row for items[index]; index must lie within items, or the list lookup throws.
 */
private fun SafetyCaseEventItem(
    items: List<JSONObject>,
    locale: Locale?,
    deviceContext: Context,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val event = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weight lets the event kind take the spare width, so the side label stays at the
        // row's end.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = t("safety.event.${event.str("kind")}"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = t("safety.role.${event.str("side")}"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Lets the detail text be selected and copied.
        SelectionContainer { SafetyCaseDetail(event) }
        // optLong gives 0 when created_at is absent, so events without a positive timestamp show
        // no date.
        if (event.optLong("created_at") > 0) {
            // Only the local calendar day of the event is shown.
            val date = json("capture_local" to Instant.ofEpochSecond(event.getLong("created_at")).atZone(ZoneId.systemDefault()).toLocalDate().toString() + "T00:00:00")
            Text(captureDateText(date, locale = locale!!), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // A link is offered only for http or https URLs; an empty or scheme-less url parses to a
        // null scheme and is hidden.
        if (Uri.parse(event.str("url")).scheme in listOf("https", "http")) {
            TextButton(onClick = { openSafetyLink(deviceContext, event) }) { Text(t("safety.visitSource")) }
            Text(event.str("url"), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
