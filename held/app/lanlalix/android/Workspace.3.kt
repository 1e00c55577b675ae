package app.lanlalix.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun BoxScope.StudioWorkspace(
    model: LanlaLixModel,
    onBack: () -> Unit,
    focus: FocusManager
) {
    // The tab is saveable but the stack is only remembered. After the activity is recreated, the
    // same tab comes back with no screens open.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var stack by remember { mutableStateOf(listOf<Screen>()) }
    // A new list is assigned rather than mutated so the state change is observed. Focus is cleared
    // first so a focused field on the current screen does not keep focus once the next one covers
    // it.
    fun open(kind: String, item: JSONObject = JSONObject()) {
        focus.clearFocus()
        stack = stack + Screen(kind, item)
    }

    // Closing tries three steps in order. First, if the top screen's item carries a "__route"
    // whose kind is "directory" or an ads kind, the whole stack is replaced by that tab's root
    // screen. Each of those branches ends in an assignment, so it yields Unit and stops the elvis
    // chain; other kinds yield null and fall through, as does an empty stack.
    fun close() = stack.lastOrNull()?.item?.let { item ->
        when (screenRoute(stack.lastOrNull())?.optString("kind")) {
            "directory" -> {
                // Tab indices follow the label order in StudioNavigation, so 1 is "explore" and 3
                // is "foundation".
                tab = 1
                stack = listOf(Screen("directory", item))
            }
            "adEdit", "ads", "advertisement" -> {
                tab = 3
                stack = listOf(Screen("ads", item))
            }
            else -> null
        }
    } ?: stack.dropLast(1).lastOrNull()?.viewRestore()?.let {
        // The restore writes into the revealed screen's JSONObject, which Compose does not
        // observe. It is the stack change that causes the revealed screen to recompose and read
        // the new value.
        stack = stack.dropLast(1)
        it()
    } ?: run {
        focus.clearFocus()
        stack = stack.dropLast(1)
    }

    // Back is only intercepted while a screen is open. On the tab roots it passes on to the
    // enclosing handler.
    BackHandler(stack.isNotEmpty()) {
        // Editors that are still saving cannot be left.
        if (model.busy && stack.lastOrNull()?.kind in listOf("draft", "spotEdit")) return@BackHandler
        // System back pops directly and skips close(), so "__route" redirects and view restores do
        // not apply here.
        focus.clearFocus()
        stack = stack.dropLast(1)
    }
    Column(Modifier.fillMaxSize()) {
        // The tab bar is shown only at the roots. Opening any screen hides it until the stack is
        // empty again.
        if (stack.isEmpty()) StudioNavigation(model, tab, { tab = it }, { open(it.kind, it.item) })
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            // State is keyed by kind, id and stack depth, so the same item opened at two depths
            // keeps separate state. For example, kind "spot" with id "42" at depth 3 gives
            // "spot423".
            val holder = rememberSaveableStateHolder()
            val route = stack.lastOrNull()
            // With no screen open, the tab picks the root. Tabs 0 and 1 share ExploreWorkspace and
            // differ only by its flag; tab 4 and any other value show settings.
            if (route == null) when (tab) {
                0 -> ExploreWorkspace(model, ::open, true)
                1 -> ExploreWorkspace(model, ::open, false)
                2 -> ContributionWorkspace(model, ::open)
                3 -> AdministrationWorkspace(model, ::close, ::open)
                else -> SettingsWorkspace(model, ::open, true)
            } else holder.SaveableStateProvider("${route.kind}${route.item.str("id")}${stack.size}") {
                Box(
                    Modifier
                        .widthIn(max = if (route.kind == "spot") 880.dp else 840.dp)
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    when (route.kind) {




                    }
                }
            }
        }
    }
}

@Composable
private fun StudioNavigation(
    model: LanlaLixModel,
    tab: Int,
    select: (Int) -> Unit,
    openScreen: (Screen) -> Unit
) {
    val context = LocalContext.current
    // The list index is the tab value. StudioWorkspace's when and close() rely on this order.
    val labels = listOf("map", "explore", "you", "foundation", "settings")
    val onSurfaceVariant = colorResource(R.color.onSurfaceVariant)
    val surfaceLow = colorResource(R.color.surface)
    WorkspaceBackChrome(
        openScreen,
        background = surfaceLow,
        block = false,
        menu = {
            SafetyActionMenu(model, safeText = true)
        }
    ) {
        labels.forEachIndexed { index, label ->
            val selected = tab == index
            val foreground = if (selected) colorResource(R.color.primaryFixed)
            else onSurfaceVariant
            Column(
                Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { select(index) }
                    .semantics(mergeDescendants = true) {
                        this.selected = selected
                        // A semantics block is not composable, so the label is read through the
                        // Context rather than stringResource.
                        contentDescription = context.getString(
                            when (label) {
                                "map" -> R.string.map
                                "explore" -> R.string.explore
                                "you" -> R.string.you
                                "settings" -> R.string.settings
                                else -> R.string.foundation
                            }
                        )
                    }
                    .padding(horizontal = 12.dp),
                Arrangement.Center,
                Alignment.CenterHorizontally
            ) {
                // The description is null because the merged semantics above already announce the
                // label.
                Icon(
                    painterResource(
                        when (label) {
                            "map" -> if (selected) R.drawable.xf_map_filled else R.drawable.xf_map
                            "explore" -> if (selected) R.drawable.xf_explore_filled else R.drawable.xf_explore
                            "you" -> if (selected) R.drawable.xf_gallery_filled else R.drawable.xf_gallery
                            "settings" -> if (selected) R.drawable.xf_user_filled else R.drawable.xf_user
                            else -> if (selected) R.drawable.xf_explore_filled else R.drawable.xf_explore
                        }
                    ),
                    null,
                    Modifier.size(22.dp),
                    tint = foreground
                )
                Text(
                    when (label) {
                        "map" -> stringResource(R.string.map)
                        "explore" -> stringResource(R.string.explore)
                        "you" -> stringResource(R.string.you)
                        "settings" -> stringResource(R.string.settings)
                        else -> stringResource(R.string.foundation)
                    },
                    color = foreground,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
