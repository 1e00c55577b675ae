package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The topics a spot or photo can have, each with a "topic.<name>" text. */
val spotTopics = listOf("landmark", "architecture", "cityscape", "street", "landscape", "night", "sunrise", "sunset", "sculpture", "wildlife")

/** Chips to choose topics under a [title] and [hint] key; [required] marks the title. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TopicPicker(selected: List<String>, onChange: (List<String>) -> Unit, title: String, hint: String, required: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t(title) + if (required) " *" else "", style = MaterialTheme.typography.titleSmall)
        Text(t(hint), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            spotTopics.forEach { topic ->
                FilterChip(
                    topic in selected,
                    { onChange(if (topic in selected) selected - topic else selected + topic) },
                    { Text(t("topic.$topic")) },
                    Modifier.testTag("topic-$topic"),
                )
            }
        }
    }
}
