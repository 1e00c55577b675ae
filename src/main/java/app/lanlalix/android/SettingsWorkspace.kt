/*
 * Builds the settings list, the privacy page and the switch for downloading originals.
 * SettingsWorkspace draws eleven route rows, and each one calls open with its kind. Only
 * "activity" gets a non-empty argument. Below the rows come the downloads switch, the language
 * picker and sign-out. PrivacyPage either opens the policy outside the app or shows the terms
 * overlay, using a local flag. OriginalDownloadsSwitch fetches its value from the server whenever
 * the user id changes, and sends changes through settingsWorkspaceSetDownloads inside
 * model.action.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The settings list: each row opens its page as a route; the language is chosen in place, and
 * signing out ends the session.
 */
@Composable
fun SettingsWorkspace(model: LanlaLixModel, open: (String, JSONObject) -> Unit, root: Boolean) {
    // The column scrolls because the eleven rows plus the controls below can be taller than the
    // screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp)
            .testTag("settings-workspace"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The list order is the on-screen order. Each Triple is the route kind, the title text key
        // and the icon.
        listOf(
            Triple("settingsAccount", "android.identity_title", Icons.Outlined.Key),
            Triple("settingsMaps", "map.providerTitle", Icons.Outlined.Map),
            Triple("settingsLocation", "locationSettings.title", Icons.Outlined.NearMe),
            Triple("activity", "activity.title", Icons.Outlined.Notifications),
            Triple("settingsSafety", "safety.title", Icons.Outlined.Shield),
            Triple("settingsCache", "cache.title", Icons.Outlined.Cached),
            Triple("privacy", "legal.title", Icons.Outlined.Policy),
            Triple("settingsSupport", "support.title", Icons.Outlined.SupportAgent),
            Triple("help", "help.title", Icons.AutoMirrored.Outlined.HelpOutline),
            Triple("settingsDelete", "account.deleteTitle", Icons.Outlined.PersonRemove),
            Triple("cityManagerApply", "cityManager.apply", Icons.Outlined.LocationCity),
        ).forEach { (kind, title, icon) ->
            StudioSettingRow(title, icon) { open(kind, if (kind == "activity") json("activity_view" to "") else JSONObject()) }
            // A divider follows every row, the last one included, which separates the list from
            // the switch below.
            HorizontalDivider()
        }
        OriginalDownloadsSwitch(model)
        Text(t("language"), style = MaterialTheme.typography.titleSmall)
        // The language is changed in place here, not through a route.
        LanguagePicker(fullName = true)
        // Sign-out is disabled while model.busy is true, so it cannot start during another action.
        StudioSecondaryButton({ model.logout() }, Modifier.fillMaxWidth().testTag("settings-logout"), enabled = !model.busy) {
            Text(t("account.logout"))
        }
    }
}

/** Privacy and legal: the privacy policy on the web and the terms the user accepted. */
@Composable
fun PrivacyPage(model: LanlaLixModel) {
    val context = LocalContext.current
    // The terms flag is plain remembered state, so leaving the page closes the terms.
    var terms by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t("legal.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The policy opens at an address from privacyUrl(context), outside this screen.
        StudioSettingRow("privacy_policy", Icons.Outlined.Policy) { external(context, privacyUrl(context)) }
        HorizontalDivider()
        StudioSettingRow("terms.title", Icons.Outlined.Description) { terms = true }
    }
    // The terms are drawn after the column, not inside it. Their close callback resets the flag.
    if (terms) ReadOnlyTerms(model) { terms = false }
}

/** Whether others may download my originals: read from the server, and changed through it. */
@Composable
fun OriginalDownloadsSwitch(model: LanlaLixModel) {
    // The switch shows off until the request answers, and it stays off if the request fails.
    val downloads = remember { mutableStateOf(false) }
    // Keyed on the user id, the fetch runs again when the signed-in user changes, including a
    // change to null.
    LaunchedEffect(model.user?.str("id")) {
        // optBoolean yields false when "enabled" is missing. Other failures are swallowed and keep
        // the current value. Cancellation is rethrown so that a key change or leaving the screen
        // stops the coroutine.
        runCatching { downloads.value = model.repo.api.request("/api/my/downloads").optBoolean("enabled") }
            .exceptionOrNull()?.let { if (it is CancellationException) throw it }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t("photos.allowOriginalDownloads"), style = MaterialTheme.typography.bodyLarge)
            Text(t("photos.downloadPermissionHint"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch does not flip itself. The next value and the holder go to
        // settingsWorkspaceSetDownloads, which decides what is shown.
        Switch(downloads.value, { next -> model.action { settingsWorkspaceSetDownloads(model, next, downloads) } },
            Modifier.testTag("settings-downloads"), enabled = !model.busy)
    }
}
