/*
 * Builds the studio workspace screen and the page shown for each tab. tabsContent wraps a plain
 * selected-tab value and its setter in a MutableIntState, so the layout can read and assign the
 * tab by property delegation while the caller keeps ownership of the value. The layout uses the
 * box's width and height to choose between a side column of tabs and a bottom navigation bar. It
 * draws a header row for every tab except 0 and hosts the page from StudioTabPage under a
 * SaveableStateHolder keyed by tab index. Header buttons reach the rest of the app only through
 * the open callback.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Content of the workspace's BoxWithConstraints. At least 620dp wide, a scrollable side column of
 * tabs sits beside the content; narrower, a bottom navigation bar is laid over the tab content.
 */
@Composable
private fun BoxWithConstraintsScope.StudioWorkspaceLayout(
    visibleTabs: List<Int>,
    titles: List<String>,
    tabState: MutableIntState,
    icons: List<ImageVector>,
    open: (String, JSONObject) -> Unit,
    model: LanlaLixModel,
    holder: SaveableStateHolder,
) {
    // Each `tab = index` below calls the setter given to tabsContent, while reads return the tab
    // value of the current composition, so a new selection shows only once the caller recomposes
    // with it.
    var tab by tabState
    // Below 500dp of height, the side column spacing shrinks from 24dp to 8dp and the wide header
    // uses headlineSmall instead of headlineLarge.
    val shortHeight = maxHeight < 500.dp
    val wide = maxWidth >= WorkspaceMediumColumnMin
    // Icon-only side tabs below 740dp, and on short screens below 1100dp.
    val compact = maxWidth < 740.dp || (shortHeight && maxWidth < 1100.dp)
    Row {
        if (wide) {
            Column(
                modifier = Modifier
                    .width(if (compact) 76.dp else 164.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (shortHeight) 8.dp else 24.dp),
            ) {
                Box(Modifier.padding(vertical = 8.dp).align(Alignment.CenterHorizontally)) {
                    BrandLogo(compact = compact)
                }
                // visibleTabs holds indexes into titles and icons, and its order sets the
                // on-screen order. Each title also serves as the test tag suffix and as the key
                // passed to t.
                for (index in visibleTabs) {
                    val key = titles[index]
                    Surface(
                        modifier = Modifier
                            .testTag("navigation-$key")
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .selectable(selected = tab == index, role = Role.Tab, onClick = { tab = index }),
                        shape = RoundedCornerShape(12.dp),
                        color = if (tab == index) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(icons[index], null, modifier = Modifier.size(22.dp), tint = if (tab == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                            // In compact mode the label is dropped entirely and the icon is
                            // centred on its own.
                            if (!compact) Text(t(key), maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (tab == index) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f)) {
            // Tab 0 gets no header row, so its page starts at the top of the column.
            if (tab != 0) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 22.dp, vertical = 8.dp)
                        .heightIn(min = 44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Narrow layouts have no side column carrying the logo, so the header shows
                    // it. Wide layouts show the tab title instead, except on tab 3, which shows
                    // only its action buttons.
                    if (!wide) {
                        BrandLogo()
                    } else if (tab != 0 && tab != 3) {
                        Text(
                            t(titles[tab]),
                            style = if (shortHeight) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineLarge,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    if (tab == 3) {
                        IconButton(onClick = { open("activity", json("activity_view" to "")) }) {
                            BadgedBox(
                                badge = {
                                    var unread = 0
                                    for (key in listOf("unread_count", "case_unread", "location_unread", "contribution_unread", "city_application_unread")) {
                                        // optInt yields 0 for a missing or non-numeric key. For
                                        // example, unread_count 2 and case_unread 3 with the other
                                        // three keys absent gives a badge count of 5.
                                        unread += model.activity.optInt(key)
                                    }
                                    InboxCountBadge(unread, "activity-inbox-badge")
                                },
                            ) {
                                Icon(Icons.Outlined.Notifications, null)
                            }
                        }
                        // The button shows for every role other than "member". If user is null,
                        // the safe call yields null, which also differs from "member", so the
                        // button shows then too.
                        if (model.user?.str("role") != "member") {
                            IconButton(onClick = { open("management", JSONObject()) }) {
                                // The badge count comes from managementPendingCount over the
                                // queue, and the third argument is true only when the queue's
                                // "issues" count is above zero.
                                BadgedBox(
                                    badge = {
                                        InboxCountBadge(
                                            managementPendingCount(model.queue),
                                            "management-inbox-badge",
                                            model.queue.optInt("issues") > 0,
                                        )
                                    },
                                ) {
                                    Icon(Icons.Outlined.Build, null)
                                }
                            }
                        }
                        IconButton(onClick = { open("settings", JSONObject()) }) {
                            Icon(Icons.Outlined.Settings, null)
                        }
                    } else {
                        // Every remaining tab with a header gets an eyebrow key. For example, tab
                        // 2 gives "publish.eyebrow", and any index other than 1 or 2, such as 5,
                        // falls to "city.discover".
                        StudioEyebrow(
                            when (tab) {
                                2 -> "publish.eyebrow"
                                1 -> "favorites.eyebrow"
                                else -> "city.discover"
                            },
                        )
                    }
                }
            }
            // On narrow screens the header row holds the logo, so tabs 1 and 2 show their title as
            // a separate large heading underneath it.
            if (!wide && tab in 1..2) {
                Text(
                    t(titles[tab]),
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
            Box(Modifier.weight(1f)) {
                // Only narrow layouts draw the bottom bar over the page, so only they hand pages a
                // nonzero bottom inset to keep content clear of it.
                CompositionLocalProvider(LocalStudioBottomInset provides if (wide) 0.dp else studioBottomInset().dp) {
                    // Keying saved state by tab index lets each tab's rememberSaveable values
                    // survive switching away and back.
                    holder.SaveableStateProvider(tab) {
                        StudioTabPage(tab, model, open, wide)
                    }
                }
                if (!wide) {
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        // The bar is placed after the page in the same Box, so it draws on top of
                        // it. Its selection goes through the same delegated tab setter as the side
                        // column.
                        StudioBottomNavigation(tab) { tab = it }
                    }
                }
            }
        }
    }
}

/** Lays out the tabs; the layout's writes to the selected tab go to [set]. */
@Composable
internal fun BoxWithConstraintsScope.tabsContent(
    visibleTabs: List<Int>,
    titles: List<String>,
    tab: Int,
    set: (Int) -> Unit,
    icons: List<ImageVector>,
    open: (String, JSONObject) -> Unit,
    model: LanlaLixModel,
    stateHolder: SaveableStateHolder,
) {
    // The object holds no snapshot state of its own: reads return the tab parameter and writes go
    // straight to set. The recomposition that follows a change depends on the caller's own state.
    val tabState = object : MutableIntState {
        override var intValue: Int
            get() = tab
            set(value) = set(value)
        override fun component1() = tab
        override fun component2() = set
    }
    StudioWorkspaceLayout(visibleTabs, titles, tabState, icons, open, model, stateHolder)
}

/** The page of a tab; a tab without a page shows the header alone. */
@Composable
internal fun StudioTabPage(tab: Int, model: LanlaLixModel, open: (String, JSONObject) -> Unit, wide: Boolean) {
    // Any index without a branch here, such as 1, renders no page, leaving only the header and
    // titles drawn by the layout.
    when (tab) {
        0 -> ExploreWorkspace(model, open, wide)
        2 -> PublishingScreen(model, open)
        // Tab 3 needs a signed-in user. The `!!` throws NullPointerException when user is null,
        // and getString throws JSONException when "id" is absent.
        3 -> ProfileWorkspace(model, model.user!!.getString("id"), open)
    }
}
