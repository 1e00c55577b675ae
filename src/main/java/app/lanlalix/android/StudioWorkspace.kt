/*
 * Shows the studio either as a stack of opened screens or as the tabbed home. open pushes a Screen
 * onto a saveable list, and close pops it. While the stack has entries, only its top is drawn with
 * route chrome, and the function returns before the tabs. The stack screens and the tabs share one
 * saveable state holder, keyed per screen. Back first pops the stack, then returns to tab 0, and
 * studio badges refresh while the screen is resumed.
 */
package app.lanlalix.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun StudioWorkspace(model: LanlaLixModel) {
    // Position in titles and icons (0 to 3); rememberSaveable keeps it across recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The navigation stack is saved as a JSON array of {kind, item} entries.
    var stack by rememberSaveable(
        stateSaver = Saver<List<Screen>, String>(
            save = { screens -> listJson(screens.map { json("kind" to it.kind, "item" to it.item) }).toString() },
            restore = { value ->
                val array = JSONArray(value)
                (0 until array.length()).map { index ->
                    val entry = array.getJSONObject(index)
                    // Each saved entry must carry both keys, because getString and getJSONObject
                    // throw JSONException when one is missing.
                    Screen(entry.getString("kind"), entry.getJSONObject("item"))
                }
            }
        )
    ) { mutableStateOf(emptyList<Screen>()) }
    // Shared by routeContent and tabsContent, and close removes a route's entry by the key built
    // from its depth.
    val stateHolder = rememberSaveableStateHolder()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    AppUpdatePrompt(model)
    // Tab 1 is not among the visible tabs.
    LaunchedEffect(tab) { if (tab == 1) tab = 3 }
    val focusManager = LocalFocusManager.current
    // Focus is cleared before the push, so the field focused on the current screen does not keep
    // focus under the new one.
    val open: (String, JSONObject) -> Unit = { screenKind, item ->
        focusManager.clearFocus()
        stack = stack + Screen(screenKind, item)
    }
    // Moves the camera to the entry that becomes the top after the pop. Closing the last entry
    // skips this, because lastOrNull() on the shortened list is null. The closed screen's saved
    // state goes with it, so the same page opened again starts fresh.
    val close: () -> Unit = {
        stack.lastOrNull()?.let { stateHolder.removeState(it.stateKey(stack.size)) }
        stack.dropLast(1).lastOrNull()?.viewRestore()?.invoke()
        stack = stack.dropLast(1)
        focusManager.clearFocus()
    }
    UpgradeSettingsReminder(model, open)
    // Only one of these two handlers is enabled at a time. With an empty stack on tab 3, back goes
    // to tab 0, and on tab 0 back is left to the system.
    BackHandler(enabled = stack.isEmpty() && tab != 0) { tab = 0 }
    BackHandler(enabled = stack.isNotEmpty()) { close() }
    // Null when model.user is null, and that null is still a distinct key for the effect below.
    val userId  = model.user?.str("id")
    // Restarts when the user id changes. refreshStudioBadges runs only while the lifecycle is RESUMED
    // and is cancelled when it drops below.
    LaunchedEffect(userId) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshStudioBadges(model) } }
    if (stack.isNotEmpty()) {
        val currentRoute = stack.last()
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
        ) {
            // Gets close, so the chrome can pop this route.
            StudioRouteChrome(currentRoute.kind, currentRoute.item, close)
            // True only when the route's spec has a non-blank navigation title.
            CompositionLocalProvider(
                LocalStudioNavigationTitle provides
                    studioChromeSpec(currentRoute.kind, currentRoute.item).navigationTitle.isNotBlank()
            ) {
                // stack.size is passed as the depth, the same value close uses to remove this
                // route's state, and the setter lets a route replace the whole stack.
                routeContent(stateHolder, currentRoute, { stack = it }, this, model, open, close, stack.size)
            }
        }
        // Returning here keeps the tab bar out of composition while a screen is open.
        return
    }
    val titles = listOf("tab.explore", "tab.plans", "tab.publish", "tab.me")
    val icons = listOf(
        Icons.Outlined.Map,
        Icons.Outlined.BookmarkBorder,
        LanlaLixIcons.publish,
        Icons.Outlined.AccountCircle
    )
    // Positions into titles and icons, with 1 left out, which matches the redirect from tab 1 to
    // 3.
    val visibleTabs = listOf(0, 2, 3)
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        tabsContent(
            visibleTabs = visibleTabs,
            titles = titles,
            tab = tab,
            set = { nextTab -> tab = nextTab },
            icons = icons,
            open = open,
            model = model,
            stateHolder = stateHolder
        )
    }
}
