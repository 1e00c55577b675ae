/*
 * Shows an update dialog when the server reports an Android release newer than the installed
 * build. A coroutine runs only while the screen is resumed and polls hourly. A timestamp in shared
 * preferences throttles these checks across restarts. Any qualifying release goes into Compose
 * state, and the dialog renders from that state. Every way of closing the dialog stores the
 * release id as dismissed, so that release is filtered out later.
 */
package app.lanlalix.android

import android.content.Context
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun AppUpdatePrompt(model: LanlaLixModel) {
  val context = LocalContext.current; val lifecycle = LocalLifecycleOwner.current.lifecycle
  val preferences = remember { context.getSharedPreferences("release-notices", Context.MODE_PRIVATE) }
  var release by remember { mutableStateOf<PublicAppRelease?>(null) }
  LaunchedEffect(lifecycle) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      // While resumed, look for a newer release at most once an hour.
      while (true) {
        val now = System.currentTimeMillis()
        if (now - preferences.getLong("last-check", 0) > 3_600_000) {
          // The timestamp is saved before the request, so a failed or timed-out request also waits
          // an hour before retrying.
          preferences.edit().putLong("last-check", now).apply()
          try {
            // After six seconds this yields null, and no prompt appears.
            val value = withTimeoutOrNull(6_000) {
              model.repo.api.request("/api/public/release/android?lang=${releaseLanguage(context)}")
            }
            // On API 28 and above, the long version code is narrowed to Int for comparison.
            val build = context.packageManager.getPackageInfo(context.packageName, 0).let { value ->
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) value.longVersionCode.toInt() else @Suppress("DEPRECATION") value.versionCode
            }
            value?.let { PublicAppRelease.newer(it, build) }
              ?.takeIf { it.id != preferences.getString("dismissed", null) }
              ?.let { release = it }
          } catch (e: Exception) {
            // Cancellation is rethrown so leaving the resumed state stops the loop. Other errors
            // are ignored until the next check.
            if (e is CancellationException) throw e
          }
        }
        // If the last check was 50 minutes ago on resume, the check is skipped and the next
        // attempt comes an hour later.
        delay(3_600_000)
      }
    }
  }
  release?.let { available -> AlertDialog(onDismissRequest = {
    preferences.edit().putString("dismissed", available.id).apply(); release = null
  }, confirmButton = { TextButton({ preferences.edit().putString("dismissed", available.id).apply(); release = null; external(context, available.url) }) { Text(UpdatePromptText.open) } }, dismissButton = {
    TextButton({ preferences.edit().putString("dismissed", available.id).apply(); release = null }) { Text(UpdatePromptText.notNow) }
  }, title = { Text(UpdatePromptText.updateAvailable) }, text = { Text("${available.version} (${available.build})\n\n${available.notes.take(3).joinToString("\n\n")}") }) }
}

/**
 * Maps the first locale to a server language. For example, zh-TW gives zh-Hant, zh-CN gives
 * zh-Hans, and fr falls back to en.
 */
private fun releaseLanguage(context: Context): String = context.resources.configuration.locales[0].let { locale ->
  when (locale.language) {
    "zh" -> if (locale.script == "Hant" || locale.country in listOf("HK", "TW", "MO")) "zh-Hant" else "zh-Hans"
    "es", "ja", "th" -> locale.language
    else -> "en"
  }
}
