package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import android.text.format.Formatter
import org.json.JSONObject

/** One settings page, by its route kind. */
@Composable
fun SettingsDetail(model: LanlaLixModel, kind: String, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("settings-$kind"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        when (kind) {
            "settingsSafety" -> SafetySettingsContent(model, open)
            "settingsMaps" -> {
                // The choice is read by useAmap: automatic picks AMap in China only.
                val preferences = remember { context.getSharedPreferences("location", Context.MODE_PRIVATE) }
                var provider by remember { mutableStateOf(preferences.getString("provider", "auto") ?: "auto") }
                Text(t("map.providerHint"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                listOf("auto" to "map.provider.automatic", "amap" to "map.provider.amap", "google" to "map.provider.google").forEach { (value, key) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(provider == value, role = Role.RadioButton) {
                            provider = value
                            preferences.edit().putString("provider", value).apply()
                        }.testTag("provider-$value"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(provider == value, onClick = null)
                        Text(t(key), Modifier.padding(start = 12.dp))
                    }
                }
            }
            "settingsLocation" -> {
                Text(t("locationSettings.purpose"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                LocationControl { city -> context.getSharedPreferences("explore", Context.MODE_PRIVATE).edit().putString("city", city.toString()).apply() }
                Text(t("locationSettings.systemHint"), style = MaterialTheme.typography.bodySmall)
                StudioSecondaryButton({ LocationSettings.appPermissions(context) }, Modifier.fillMaxWidth()) { Text(t("locationSettings.openSystem")) }
                StudioSecondaryButton({ LocationSettings.services(context) }, Modifier.fillMaxWidth()) { Text(t("android.open_location_settings")) }
            }
            "settingsCache" -> {
                val bytes = remember { mutableLongStateOf(0) }
                val imageBytes = remember { mutableLongStateOf(0) }
                val weatherBytes = remember { mutableLongStateOf(0) }
                val memoryBytes = remember { mutableLongStateOf(0) }
                val networkBytes = remember { mutableLongStateOf(0) }
                val cleared = remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    settingsDetailMeasureCaches(context, imageBytes, weatherBytes)
                    bytes.longValue = model.repo.cacheSize()
                }
                Text(t("cache.contents"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("${t("cache.total")}: ${Formatter.formatShortFileSize(context, bytes.longValue)}", Modifier.testTag("cache-total"))
                Text("${t("cache.imageDisk")}: ${Formatter.formatShortFileSize(context, imageBytes.longValue)}")
                Text("${t("cache.conditionsDisk")}: ${Formatter.formatShortFileSize(context, weatherBytes.longValue)}")
                if (cleared.value) StudioNotice(t("cache.cleared"))
                StudioPrimaryButton({
                    model.action { settingsDetailClearCache(model, bytes, imageBytes, weatherBytes, memoryBytes, networkBytes, cleared) }
                }, Modifier.fillMaxWidth().testTag("cache-clear"), enabled = !model.busy) { Text(t("cache.clear")) }
            }
        }
    }
}
