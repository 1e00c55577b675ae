package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The Publish tab: the user's drafts, submissions and spot proposals. */
@Composable
fun PublishingScreen(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().testTag("publishing"),
        contentPadding = PaddingValues(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 22.dp + LocalStudioBottomInset.current),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { StudioFieldHeader("publish.intro", "publish.eyebrow") }
        // The proposals list puts back its view when a spot opened from it closes.
        item { StudioRow(t("spot.myProposals"), "", Icons.Outlined.Place) { open("proposals", json("view" to "")) } }
    }
}
