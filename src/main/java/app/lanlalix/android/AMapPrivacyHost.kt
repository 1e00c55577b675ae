/*
 * Shows a consent dialog for the AMap map SDK and exposes the user's stored answer to Compose.
 * rememberAMapConsent seeds its state from MapPrivacy.accepted and then follows changes to the
 * "accepted" key in MapPrivacy's preferences. AMapPrivacyHost draws the dialog while
 * MapPrivacy.requested is set and sends every answer to MapPrivacy.choose.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun rememberAMapConsent(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the preferences are looked up once per context, not on every
    // recomposition.
    val preferences = remember(context) { MapPrivacy.preferences(context) }
    // Keyed on preferences, so a different preferences object re-reads the stored value instead of
    // keeping the old one.
    var accepted by remember(preferences) { mutableStateOf(MapPrivacy.accepted(context)) }
    // Keeps the returned consent in sync with changes made elsewhere, e.g. from the dialog below.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "accepted") accepted = preferences.getBoolean("accepted", false)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Runs when the composable leaves or preferences changes, so the old listener is removed
        // before a new one is registered.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return accepted
}

@Composable
fun AMapPrivacyHost() {
    // Nothing is composed while no consent request is pending.
    if (!MapPrivacy.requested) return
    val context = LocalContext.current
    // Back press or an outside tap counts as declining, so closing the dialog always records a
    // choice.
    Dialog(onDismissRequest = { MapPrivacy.choose(context, false) }) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                Text(t("privacy.amapTitle"), style = MaterialTheme.typography.titleLarge)
                Text(t("privacy.amapPurpose"), style = MaterialTheme.typography.bodyMedium)
                Text(t("privacy.amapData"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(t("privacy.amapChoice"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Both policy links open externally without calling choose, so the dialog stays
                // up.
                TextButton(onClick = { external(context, privacyUrl(context)) }) { Text(t("privacy.amapPolicy")) }
                TextButton(onClick = { external(context, "https://lbs.amap.com/pages/privacy/") }) { Text(t("privacy.amapAgreement")) }
                // Accept and decline both go through MapPrivacy.choose, differing only in the flag
                // passed.
                StudioPrimaryButton({ MapPrivacy.choose(context, true) }, Modifier.fillMaxWidth()) { Text(t("privacy.amapAccept")) }
                StudioSecondaryButton({ MapPrivacy.choose(context, false) }, Modifier.fillMaxWidth()) { Text(t("privacy.amapDecline")) }
            }
        }
    }
}
