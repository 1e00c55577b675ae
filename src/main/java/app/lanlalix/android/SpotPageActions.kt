/*
 * Builds pieces of the spot detail page that all read the current spot from a shared
 * MutableState<JSONObject> and navigate by calling open with a route name and an argument. The map
 * block shows a preview map of that one spot. Tapping the map or the expand button sets the map
 * flag to true. Below the map, the owner gets an edit button and other viewers get a
 * location-report link. The profile and interactions helpers pass small JSON objects of ids.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Spot page pieces: the spot map with its action buttons and the spot contribution item.
internal fun openCreatorProfile(open: (String, JSONObject) -> Unit, spot: MutableState<JSONObject>) {
    // spot.value is read when the call runs, so the profile opened is that of whatever spot the
    // state holds at that moment.
    open("profile", json("id" to str(spot.value, "created_by")))
}

@Composable
internal fun ColumnScope.spotMapActions(own: Boolean, open: (String, JSONObject) -> Unit, context: Context, spot: MutableState<JSONObject>, map: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.TopStart) {
        // optDouble returns NaN when latitude or longitude is missing, and that NaN reaches
        // MapIntent as it is.
        NativeMap(
            listOf(spot.value),
            MapIntent(str(spot.value, "id"), spot.value.optDouble("latitude"), spot.value.optDouble("longitude"), 17.5f),
            useAmap(context),
            false,
            { map.value = true },
            Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(16.dp)),
        )
        // This button comes after the map inside the TopStart Box, so it draws on top of it,
        // pinned to the top-end corner.
        IconButton(
            { map.value = true },
            Modifier.align(Alignment.TopEnd).padding(10.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                .testTag("spot-map-expand"),
        ) { Icon(Icons.Default.OpenInFull, null) }
    }
    PositionDescription(spot.value)
    // own picks the branch: false routes to locationReport and true to spotEdit, and both pass the
    // whole spot JSON.
    if (!own) TextButton({ open("locationReport", spot.value) }, content = { Text("报告位置问题") })
    else StudioSecondaryButton({ open("spotEdit", spot.value) }, Modifier.fillMaxWidth()) {
        Text("编辑机位", maxLines = 1)
    }
}

internal fun openSpotInteractions(open: (String, JSONObject) -> Unit, spot: MutableState<JSONObject>) {
    // The kind value "spot" goes with the id so the interactions route can tell spot targets from
    // other kinds.
    open("interactions", json("kind" to "spot", "id" to str(spot.value, "id")))
}

@Composable
internal fun LazyItemScope.spotContributionItem(model: LanlaLixModel, open: (String, JSONObject) -> Unit, spot: MutableState<JSONObject>) {
    Box(Modifier.padding(horizontal = 22.dp)) { SpotContributionSection(model, spot.value, open) }
}
