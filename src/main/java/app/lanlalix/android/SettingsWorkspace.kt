package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The settings list: each row opens its page as a route; the language is chosen in place, and
 * signing out ends the session.
 */
@Composable
fun SettingsWorkspace(model: LanlaLixModel, open: (String, JSONObject) -> Unit, root: Boolean) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp)
            .testTag("settings-workspace"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        listOf(
            Triple("settingsMaps", "map.providerTitle", Icons.Outlined.Map),
            Triple("settingsLocation", "locationSettings.title", Icons.Outlined.NearMe),
            Triple("activity", "activity.title", Icons.Outlined.Notifications),
            Triple("settingsSafety", "safety.title", Icons.Outlined.Shield),
            Triple("settingsCache", "cache.title", Icons.Outlined.Cached),
            Triple("privacy", "legal.title", Icons.Outlined.Policy),
            Triple("cityManagerApply", "cityManager.apply", Icons.Outlined.LocationCity),
        ).forEach { (kind, title, icon) ->
            StudioSettingRow(title, icon) { open(kind, JSONObject()) }
            HorizontalDivider()
        }
        Text(t("language"), style = MaterialTheme.typography.titleSmall)
        LanguagePicker(fullName = true)
        StudioSecondaryButton({ model.logout() }, Modifier.fillMaxWidth().testTag("settings-logout"), enabled = !model.busy) {
            Text(t("account.logout"))
        }
    }
}

/** Privacy and legal: the privacy policy on the web and the terms the user accepted. */
@Composable
fun PrivacyPage(model: LanlaLixModel) {
    val context = LocalContext.current
    var terms by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t("legal.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        StudioSettingRow("privacy_policy", Icons.Outlined.Policy) { external(context, privacyUrl(context)) }
        HorizontalDivider()
        StudioSettingRow("terms.title", Icons.Outlined.Description) { terms = true }
    }
    if (terms) ReadOnlyTerms(model) { terms = false }
}
