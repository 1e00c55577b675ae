/*
 * Shows a translated label on the left and its value, as given, on the right of one full-width
 * row.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A label key and its value on one line. */
@Composable
fun AdminLabeledValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The weight gives the label all the leftover width, which pushes the value to the end.
        Text(t(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}
