/*
 * Shows a one-time full-screen dialog, per signed-in user, that points them to map, location and
 * activity settings. A LaunchedEffect keyed on the user id decides whether to show it. The user
 * must have an approved profile, and the value stored under the per-user key must differ from the
 * current build number. If so, the dialog appears after a 1.2 second delay. Inside the dialog,
 * pendingRoute switches between an overview list and an embedded page for the chosen route, and
 * dismissing writes the build number to shared preferences.
 */
package app.lanlalix.android

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun UpgradeSettingsReminder(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("settings-reminders", Context.MODE_PRIVATE) }
    // A missing user or id gives an empty id, which the blank check in the effect below rejects,
    // so no reminder is shown.
    val id = model.user?.str("id") ?: ""
    val key = "build.$id"
    // Stored under the key once the reminder has been dismissed
    val build = 36
    // showing is plain remembered state, so it resets to false when id changes, while pendingRoute
    // also survives configuration changes through rememberSaveable.
    var showing by remember(id) { mutableStateOf(false) }
    var pendingRoute by rememberSaveable(id) { mutableStateOf<String?>(null) }

    fun dismiss() {
        // Storing build makes the check in the effect skip the reminder on later launches until
        // build is changed.
        preferences.edit().putInt(key, build).apply()
        showing = false
    }
    LaunchedEffect(id) {
        val user = model.user ?: return@LaunchedEffect
        // Example: a stored 0 (the default when nothing is saved) or any other number than 36
        // schedules the reminder; a stored 36 ends the effect here.
        if (id.isBlank() || !user.optBoolean("profile_approved") || preferences.getInt(key, 0) == build) return@LaunchedEffect
        // If id changes during this delay, the effect is cancelled and restarted, so showing is
        // never set for the previous user.
        delay(1200)
        showing = true
    }
    if (!showing) return

    // Leaving an open settings page returns to the overview before the reminder is dismissed
    Dialog(
        onDismissRequest = { if (pendingRoute != null) pendingRoute = null else dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface {
            // The let block's value is non-null, so the overview after the elvis only renders when
            // no route is pending.
            pendingRoute?.let { route ->
                BackHandler { pendingRoute = null }
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    // The chrome's back action returns to the overview rather than dismissing, so
                    // nothing is recorded.
                    StudioRouteChrome(route, JSONObject(), { pendingRoute = null })
                    Box(Modifier.weight(1f)) {
                        // ActivityPage receives the caller's open callback, while navigation from
                        // a settings detail just swaps the pending route and drops its second
                        // argument.
                        if (route == "activity") ActivityPage(model, open)
                        else SettingsDetail(model, route) { nextRoute, _ -> pendingRoute = nextRoute }
                    }
                }
            } ?: Column(
                Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                Row {
                    Spacer(Modifier.weight(1f))
                    // Only this close button, the continue button and a dismiss request from the
                    // overview record the build; choosing a row below only sets pendingRoute.
                    StudioCloseButton({ dismiss() })
                }
                StudioFieldHeader("upgrade.settingsTitle", "settings", false)
                Text(
                    t("upgrade.settingsHint"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                StudioSettingRow("map.providerTitle", Icons.Outlined.Map) { pendingRoute = "settingsMaps" }
                Text(
                    t("upgrade.mapsHint"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                HorizontalDivider()
                StudioSettingRow("locationSettings.title", Icons.Outlined.NearMe) { pendingRoute = "settingsLocation" }
                HorizontalDivider()
                StudioSettingRow("activity.title", Icons.Outlined.Notifications) { pendingRoute = "activity" }
                Text(
                    t("upgrade.androidReminders"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                StudioPrimaryButton({ dismiss() }, Modifier.fillMaxWidth()) {
                    Text(t("upgrade.settingsContinue"), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
