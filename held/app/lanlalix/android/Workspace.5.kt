package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun StudioWorkspace(model: LanlaLixModel, width: Dp, modifier: Modifier = Modifier) {
    val wide = width >= WorkspaceMediumColumnMin
    // Navigation labels are hidden on narrow widths; the icons keep their content descriptions.
    val compact = width < 420.dp
    val titles = listOf("tab.explore", "tab.plans", "tab.publish", "tab.me")
    val icons = listOf(Icons.Outlined.Map, Icons.Outlined.BookmarkBorder, LanlaLixIcons.publish, Icons.Outlined.AccountCircle)
    // Indices into titles and icons, so tab only ever holds 0, 2 or 3; "tab.plans" at index 1 is
    // never offered, and the when below has no branch for it.
    val visibleTabs = listOf(0, 2, 3)
    // Saved across configuration changes and process recreation; the first composition shows
    // Explore.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val holder = rememberSaveableStateHolder()
    // Switches to Explore before selecting, so the chosen feature is shown from whichever tab it
    // was opened.
    val open: (String, String) -> Unit = { id, workspace ->
        tab = 0
        model.selectFeature(id, workspace)
    }
    Scaffold(
        modifier = modifier.fillMaxSize().testTag("studio-workspace"),
        bottomBar = {
            if (!wide && model.user != null && !model.showAuth) {
                // Uses the same user and auth check as the rail below but the opposite width test,
                // so a signed-in user sees exactly one of the two navigations.
                StudioBottomNavigation(tab) { tab = it }
            }
        },
    ) { contentPadding ->
        Row(Modifier.fillMaxSize().padding(contentPadding)) {
            // The rail holds the same tabs and "nav-<key>" test tags as the bottom bar, so tests
            // can find a tab in either layout.
            if (wide && (model.user != null && !model.showAuth)) {
                Column(
                    modifier = Modifier.fillMaxHeight().padding(horizontal = 12.dp, vertical = 12.dp).testTag("desktop-navigation-rail"),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text("LanlaLix", style = MaterialTheme.typography.titleMedium)
                    Text(t("workspace.desktopSubtitle"), style = MaterialTheme.typography.labelSmall, color = LanlaLixColors.OnSurfaceVariant)
                    visibleTabs.forEach { i ->
                        val key = titles[i]
                        Surface(
                            onClick = { tab = i },
                            modifier = Modifier.testTag("nav-$key"),
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    icons[i],
                                    t(key),
                                    tint = if (tab == i) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                if (!compact) {
                                    Text(t(key))
                                }
                            }
                        }
                    }
                }
                VerticalDivider(modifier = Modifier.fillMaxHeight().width(1.dp), color = LanlaLixColors.OutlineVariant)
            }
            // Wide layouts cap the content width; 9999.dp is large enough to leave narrow layouts
            // unbounded.
            Box(Modifier.fillMaxSize().widthIn(max = if (wide) WorkspaceMaxContentWidth else 9999.dp)) {
                // Each tab keeps its own saved state while switching between tabs.
                holder.SaveableStateProvider("root-$tab") {
                    when (tab) {
                    }
                }
            }
        }
    }
}
