package app.lanlalix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The spot's view, like and save counts; like and save toggle through the server and hand the updated spot on. */
@Composable
fun SpotSocialActions(model: LanlaLixModel, spot: JSONObject, onChange: (JSONObject) -> Unit) {
    Box(Modifier.width(210.dp)) {
        InteractionStats(
            model, "spot", spot,
            onLike = { model.action { spotLikeToggle(model, spot, onChange) } },
            onSave = { model.action { spotSaveToggle(model, spot, onChange) } },
        )
    }
}
