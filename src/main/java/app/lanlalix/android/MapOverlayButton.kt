package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Square icon button drawn over the map, with a rounded background and a translated label.
@Composable
fun MapOverlayButton(
    icon: ImageVector,
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The 44dp button around a 20dp icon leaves 12dp on each side. The test tag is passed
    // separately, so tests do not depend on the translated label.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(12.dp))
            .testTag(tag),
    ) {
        Icon(icon, contentDescription = label.t(), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
}

// Clears the selected spot, closes the map workspace and opens the city spots view.
private fun onCitySpotsClick(
    point: JSONObject,
    selectedSpotState: MutableState<JSONObject?>,
    onClose: () -> Unit,
    onOpenSpot: (String, JSONObject) -> Unit,
) {
    // The point goes to onOpenSpot directly, so clearing the selection first loses nothing the
    // next view needs.
    selectedSpotState.value = null
    onClose()
    // This differs from onSpotClick only in the view key.
    onOpenSpot("citySpots", point)
}

// Clears the selected spot, closes the map workspace and opens the spot view.
private fun onSpotClick(
    point: JSONObject,
    selectedSpotState: MutableState<JSONObject?>,
    onClose: () -> Unit,
    onOpenSpot: (String, JSONObject) -> Unit,
) {
    selectedSpotState.value = null
    onClose()
    onOpenSpot("spot", point)
}
