/*
 * Renders the map sheet body in a padded, vertically scrolling column, where the world flag alone
 * picks the title and which branch shows. The close button, the city button and the details button
 * all clear the shared selectedState. Both open actions run in one fixed order: clear the
 * selection, call onClose, then call open with the point. Navigation leaves the selection
 * untouched.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the map bottom sheet: a header with the close button, then either
// the city of a world entry or the details and actions of a map point.
@Composable
internal fun ColumnScope.MapSheetContent(
    world: Boolean,
    context: Context,
    point: JSONObject,
    onClose: () -> Unit,
    open: (JSONObject, Boolean) -> Unit,
    selectedState: MutableState<JSONObject?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                t(if (world) "world.title" else "map.spotInfo"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // The lambda is remembered without keys, so it keeps writing to the selectedState
            // passed on first composition.
            StudioCloseButton(remember { { selectedState.value = null } })
        }
        if (world) {
            // The heading comes from the point's city_key resolved through Cities with the
            // context, not from a name field as in the other branch.
            Text(Cities.name(context, str(point, "city_key")), style = MaterialTheme.typography.titleLarge)
            StudioPrimaryButton(
                onClick = remember(onClose, open, point) {
                    {
                        selectedState.value = null
                        onClose()
                        // The true flag marks a world entry; the details button below passes false
                        // for the same point.
                        open(point, true)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(t("world.openCity"))
            }
        } else {
            Text(str(point, "name"), style = MaterialTheme.typography.titleLarge)
            PositionDescription(point)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                StudioSecondaryButton(
                    onClick = remember(onClose, open, point) {
                        {
                            selectedState.value = null
                            onClose()
                            open(point, false)
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(t("map.details"))
                }
                StudioPrimaryButton(
                    onClick = remember(context, point) { { navigatePosition(context, point) } },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(t("map.navigate"))
                }
            }
        }
    }
}
