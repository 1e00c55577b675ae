/*
 * Draws one row of a lazy city list from the JSON record at the given index. The city name is
 * looked up from the record's "key" field, and the country line is built from its "country" code,
 * shown in the device's first locale. Tapping the row clears focus, hands the record to onSelect
 * and then calls onClose, in that order. A divider follows every row.
 */
package app.lanlalix.android

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

// One entry of the city selector list: city name, its country and a pick arrow.
@Composable
internal fun LazyItemScope.CitySelectorItem(
    items: List<JSONObject>,
    index: Int,
    focus: FocusManager,
    onSelect: (JSONObject) -> Unit,
    onClose: () -> Unit,
    context: Context,
    configuration: Configuration
) {
    // Throws if index is outside items, so the caller must pass an index that is in range.
    val item = items[index]
    Column {
        // Keyed on all four values, so the same click lambda is reused across recompositions until
        // one of them changes.
        val onClick = remember(focus, onSelect, onClose, item) {
            {
                // Focus is dropped before the record is handed on and the selector closes.
                focus.clearFocus()
                onSelect(item)
                onClose()
            }
        }
        // clickable comes before padding, so the vertical padding is part of the touch area. The
        // row is also at least 54 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description marks the icon as decorative for accessibility services.
            Icon(Icons.Outlined.LocationCity, null, tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text all leftover width, which keeps the arrow at the end of
            // the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // getString throws JSONException if the record has no "key" field.
                val cityKey = item.getString("key")
                Text(
                    Cities.name(context, cityKey),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
                // A locale built with only a country gives that country's name in the user's first
                // locale, so "DE" under English shows "Germany".
                Text(
                    Locale("", item.getString("country"))
                        .getDisplayCountry(configuration.locales[0]),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                Icons.Outlined.NorthEast,
                null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        HorizontalDivider()
    }
}
