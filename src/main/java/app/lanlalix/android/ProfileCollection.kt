package app.lanlalix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// Profile city identity accent.
val ProfileCityGold = Color(0xFFFAB86E)

// Selects a section of the profile workspace.
private fun setProfileWorkspaceSection(section: MutableState<String>, value: String) {
    // Writing the state recomposes readers of section.value, such as profileWorkspaceCollection.
    section.value = value
}

// Shows the collection for the selected section; other profiles are scoped to their id.
@Composable
internal fun profileWorkspaceCollection(
    model: LanlaLixModel,
    own: Boolean,
    id: String,
    open: (String, JSONObject) -> Unit,
    section: MutableState<String>,
    profile: MutableState<JSONObject>,
    header: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Weight 1f gives the box the column's remaining height.
        Box(Modifier.weight(1f)) {
            // Own profile passes a null owner; any other profile is scoped to its id. Reading
            // section.value here recomposes the collection on each section change.
            CollectionScreen(
                model,
                own,
                section.value,
                owner = if (own) null else id,
                header = header,
                sectionContent = { profileSections(own, section, profile) },
                onOpen = open,
            )
        }
    }
}
