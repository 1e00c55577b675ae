package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** The Explore header's search field for a city or a spot; results follow the typed text. */
@Composable
fun CompactExploreSearch(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    StudioSearchField(value, onValueChange, "explore.searchCityOrSpot", modifier.testTag("explore-search"), search = {})
}
