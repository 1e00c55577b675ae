/*
 * Builds the help page and the support content from translation keys. HelpPage stacks an intro, a
 * quick start, one disclosure per entry in helpTopics and a contact section, all in one scrolling
 * column. Keys are formed from topic names, so "maps" reads "help.mapsTitle" and "help.mapsBody".
 * SupportContent lets the user start a mail to the support address, copy that address, or open the
 * website. It keeps two remembered flags: one switches the copy label, and the other shows a
 * notice when no mail app takes the request.
 */
package app.lanlalix.android

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.SupportAgent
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

/** Where support is reached: the address that the support page offers, and the project's site. */
const val SUPPORT_EMAIL = "support@viewpoint.example"
const val SUPPORT_WEBSITE = "https://viewpoint.example/"

/** The help topics, each a title and a body key, in the order they are read. */
private val helpTopics = listOf(
    "explore", "world", "maps", "location", "spot", "subjectPosition", "timing", "photo", "limits", "review",
    "findEdit", "download", "share", "social", "notifications", "translation", "pioneer", "milestone",
    "cityManager", "locationIssue", "safety", "ads", "account", "delete", "cache", "troubleshoot",
)

/** Help: the quick start, the topics one by one, and the way to support. */
@Composable
fun HelpPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    // verticalScroll comes before padding, so the 22dp padding sits inside the scrolled area and
    // moves with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("help-page"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(t("help.subtitle"), style = MaterialTheme.typography.titleLarge)
        Text(t("help.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        StudioSection("help.quickStart") {
            // The three quick-start topics also appear in helpTopics, and here each becomes one
            // line of the form "title: body".
            listOf("explore", "photo", "spot").forEach { Text("${t("help.${it}Title")}: ${t("help.${it}Body")}") }
        }
        // Each disclosure gets the title key, while its body is translated here before it is
        // shown.
        helpTopics.forEach { topic -> StudioDisclosure("help.${topic}Title") { Text(t("help.${topic}Body")) } }
        Text(t("help.settingsHint"), style = MaterialTheme.typography.bodySmall)
        StudioSection("help.contactTitle") {
            Text(t("help.contactBody"))
            // The support row only asks the caller to open "settingsSupport", passing an empty
            // JSONObject as its data.
            StudioSettingRow("support.title", Icons.Outlined.SupportAgent) { open("settingsSupport", JSONObject()) }
        }
    }
}

/** Support: write to the support address (or copy it), the website, and what a report should hold. */
@Composable
fun SupportContent() {
    val context = LocalContext.current
    // Both flags are plain remember state, so they start false again whenever this content
    // re-enters composition.
    var copied by remember { mutableStateOf(false) }
    var noMail by remember { mutableStateOf(false) }
    Text(t("support.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    StudioSection("support.emailTitle") {
        Text(t("support.emailHint"))
        Text("${t("support.email")}: $SUPPORT_EMAIL", Modifier.testTag("support-address"))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // composeSupportMail returns false when no app handles the mail, so noMail becomes
            // true and shows the notice, while a later success hides it again.
            StudioPrimaryButton({ noMail = !composeSupportMail(context) }, Modifier.testTag("support-compose")) { Text(t("support.compose")) }
            StudioSecondaryButton({
                // The clip's label and its text are both the support address.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(SUPPORT_EMAIL, SUPPORT_EMAIL))
                copied = true
            }, Modifier.testTag("support-copy")) { Text(t(if (copied) "support.copied" else "support.copy")) }
        }
        if (noMail) StudioNotice("${t("support.mailUnavailable")} ${t("support.mailFallback")}")
    }
    StudioSettingRow("support.website", Icons.Outlined.Language) { external(context, SUPPORT_WEBSITE) }
    StudioSection("support.detailsTitle") { Text(t("support.detailsBody"), style = MaterialTheme.typography.bodySmall) }
}

/** Opens an email to support in the mail app; false when the device has none. */
private fun composeSupportMail(context: Context): Boolean = try {
    // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and FLAG_ACTIVITY_NEW_TASK
    // lets the start work from a context that is not an activity.
    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: ActivityNotFoundException) {
    false
}
