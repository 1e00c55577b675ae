package app.lanlalix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.ConcurrentHashMap

private val copyIds = ConcurrentHashMap<String, Int>()

/**
 * The string resource of a copy key: "android.x_y" is R.string.android_x_y, and any other key is
 * R.string.copy_ plus the key lower-cased with dots as underscores ("tab.explore" is
 * R.string.copy_tab_explore). A key without a string reads as itself.
 */
fun copy(context: Context, key: String): String {
    val name = if (key.startsWith("android.")) "android_" + key.removePrefix("android.")
    else "copy_" + key.lowercase().replace('.', '_')
    val id = copyIds.getOrPut(name) { context.resources.getIdentifier(name, "string", context.packageName) }
    return if (id == 0) key else context.getString(id)
}

@Composable
fun t(key: String): String {
    // Reading the configuration recomposes the text when the language changes.
    LocalConfiguration.current
    return copy(LocalContext.current, key)
}

@Composable
@JvmName("tOf")
fun String.t(): String = t(this)

/** Text the code writes in its own words; it has no copy key, so it shows as written. */
fun tr(text: String): String = text

/** The update prompt's texts. */
object UpdatePromptText {
    val open: String @Composable get() = t("update.open")
    val notNow: String @Composable get() = t("update.later")
    val updateAvailable: String @Composable get() = t("update.title")
}

/** Opens a link outside the app; without an app that takes it, nothing happens. */
fun external(context: Context, url: String) {
    if (url.isBlank()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

/** The copy key that tells the user what went wrong. */
fun errorKey(error: Throwable): String = when {
    error is DraftFailure -> error.copyKey
    error is ApiFailure && error.status == 429 -> "android.rate_limited"
    error is ApiFailure && error.status >= 500 -> "android.service_unavailable"
    // The server's reason names the string: "invalid_credentials" is android.invalid_credentials.
    error is ApiFailure && error.reason.isNotBlank() -> "android.${error.reason}"
    error is ApiFailure && error.status == 401 -> "android.invalid_credentials"
    else -> "android.network_error"
}
