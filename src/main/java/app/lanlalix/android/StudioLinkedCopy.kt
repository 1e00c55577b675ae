package app.lanlalix.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink

@Composable
fun StudioLinkedCopy(key: String) {
    val copy = t(key)
    val annotated = buildAnnotatedString {
        var cursor = 0
        // Only https targets match. A label cannot contain ']' and a URL ends at its first ')'.
        Regex("\\[([^]]+)]\\((https://[^)]+)\\)").findAll(copy).forEach { match ->
            append(copy.substring(cursor, match.range.first))
            withLink(LinkAnnotation.Url(match.groupValues[2])) { append(match.groupValues[1]) }
            cursor = match.range.last + 1
        }
        append(copy.substring(cursor))
    }
    Text(annotated, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}
