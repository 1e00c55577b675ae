/*
 * Builds the Compose screens that let a signed-in user delete their account, see a
 * suspended-account screen, or hand ownership to another user when they are the owner.
 * AccountDeletion loads the user's connections to learn whether Apple is linked. It then sends the
 * delete button either to an Apple-specific flow or to a confirmation dialog, which asks email
 * users for their current password. Owners cannot delete: their button is disabled and
 * OwnerHandoff is shown instead. There a chosen user is verified through Apple, an email password
 * or Google, producing a waiver that a final confirmation passes to completeHandoffAction. All
 * server work runs through model.action, and model.busy disables the buttons while it runs.
 */
package app.lanlalix.android

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Draws the delete control as a full-width button with a deletion summary when fullWidth is true,
 * and as a compact red text button otherwise.
 */
@Composable
fun AccountDeletion(model: LanlaLixModel, fullWidth: Boolean = false) {
    val activity = LocalActivity.current
    var confirm by remember { mutableStateOf(false) }
    // Stays null until the connections request succeeds, and a failed request leaves it unchanged.
    // While it is null the delete button is disabled, so the choice between the Apple flow and the
    // dialog is never made on unknown data.
    var apple by remember { mutableStateOf<Boolean?>(null) }
    var password by remember { mutableStateOf("") }
    var appleAction by remember { mutableStateOf(false) }

    // Keyed on the user id, so the Apple check runs again when a different user is signed in.
    LaunchedEffect(model.user?.str("id")) {
        runCatching { apple = model.repo.connections().optBoolean("apple") }
    }
    // A missing user, or any auth_method other than these three, gets no deletion UI at all.
    if (model.user?.str("auth_method") !in listOf("google", "email", "apple")) return

    var summary by remember { mutableStateOf<JSONObject?>(null) }
    // Runs again whenever model.revision changes, so the counts refresh after other actions. It
    // only fetches anything in full-width mode.
    LaunchedEffect(fullWidth, model.revision) {
        if (fullWidth)
            runCatching { summary = model.repo.api.request("/api/account/deletion-summary") }
                .onFailure {
                    // Cancellation is rethrown so that leaving composition still cancels the
                    // coroutine instead of being reported as an error.
                    if (it is CancellationException) throw it
                    model.error = errorKey(it)
                }
    }
    if (fullWidth)
        // Nothing is shown until the summary arrives. Missing counts appear as 0 because optInt
        // falls back to zero.
        summary?.let { value ->
            AdminLabeledValue("account.deleteWorks", value.optInt("photos").toString())
            AdminLabeledValue("account.deleteSpots", value.optInt("spots").toString())
            Text(t("account.sharedSpots"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

    if (fullWidth)
        // The button is disabled while busy, while apple is unknown, and for owners. When apple is
        // true a tap opens the Apple flow instead of the dialog.
        StudioSecondaryButton({ if (apple == true) appleAction = true else confirm = true }, Modifier.fillMaxWidth(), !model.busy && apple != null && model.user?.str("role") != "owner", content = { Text(t("account.deleteAction")) })
    else
        TextButton(onClick = { if (apple == true) appleAction = true else confirm = true }, enabled = !model.busy && apple != null && model.user?.str("role") != "owner") {
            Text(t("account.deleteAction"), color = MaterialTheme.colorScheme.error)
        }

    // Owners see the handoff entry instead. Returning here means they never reach the Apple flow
    // or the delete dialog.
    if (model.user?.str("role") == "owner") {
        OwnerHandoff(model, apple == true)
        return
    }
    if (appleAction) AppleAccountAction(model, "delete") { appleAction = false }
    // For email users the confirm button stays disabled until a password is typed. Other methods
    // confirm without one. The dialog closes before the action is queued.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(t("account.deleteTitle")) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(16.dp)) { Text(t("android.account_delete_body")); if (model.user?.str("auth_method") == "email") AuthenticationField(password, { password = it }, "android.current_password", true) } },
            confirmButton = {
                TextButton(
                    onClick = { confirm = false; model.action(deleteAccountAction(model, activity, password)) },
                    enabled = model.user?.str("auth_method") != "email" || password.isNotEmpty()
                ) { Text(t("account.deleteAction"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ confirm = false }) { Text(t("common.cancel")) } }
        )
    }
}

/**
 * Full-screen view for a suspended account. The top-bar Cancel clears both the open case and the
 * list flag. The body shows an open case first, otherwise the case list, otherwise the suspension
 * notice.
 */
@Composable
fun SuspendedAccount(model: LanlaLixModel) {
    var caseItem by remember { mutableStateOf<JSONObject?>(null) }
    var showing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top) {
        Row(modifier = Modifier.padding(22.dp), verticalAlignment = Alignment.Top) {
            BrandLogo()
            Spacer(Modifier.weight(1f))
            TextButton({ caseItem = null; showing = false }) { Text(t("common.cancel")) }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            val current = caseItem
            // Closing an open case returns to the list, because showing is still true.
            if (current != null) SafetyCasePage(model, current) { caseItem = null }
            else if (showing) SafetyCasesPage(model) { _, item -> caseItem = item }
            else Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                Text(t("safety.suspendedTitle"), style = MaterialTheme.typography.headlineLarge)
                Text(t("safety.suspendedBody"))
                StudioSecondaryButton({ showing = true }, content = { Text(t("safety.supportCases")) })
                // Deletion stays reachable while suspended, in its compact form.
                AccountDeletion(model)
                TextButton({ model.refresh() }) { Text(t("common.refresh")) }
                TextButton({ model.logout() }) { Text(t("account.logout")) }
            }
        }
    }
}

/**
 * Lets an owner pick another user and transfer ownership to them. Every verification path ends by
 * setting waiver, and a non-null waiver opens the final confirmation.
 */
@Composable
private fun OwnerHandoff(model: LanlaLixModel, apple: Boolean) {
    val activity = LocalActivity.current
    var open by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf<JSONObject?>(null) }
    var verifyApple by remember { mutableStateOf(false) }
    var verifyEmail by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var waiver by remember { mutableStateOf<String?>(null) }
    TextButton({ open = true }) { Text(t("account.handoff")) }
    if (open) {
        // Back or outside taps are ignored while busy. The Cancel button in the header closes the
        // dialog regardless.
        Dialog({ if (!model.busy) open = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Row(Modifier.padding(22.dp), verticalAlignment = Alignment.Top) {
                        Text(t("account.handoff"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        TextButton({ open = false }) { Text(t("common.cancel")) }
                    }
                    Text(t("account.handoffHint"), Modifier.padding(horizontal = 22.dp), style = MaterialTheme.typography.bodySmall)
                    target?.let { person ->
                        Column(Modifier.padding(22.dp)) {
                            Text("${person.str("display_name")} · ${person.str("public_id")}")
                            // Verification follows how the user signs in: Apple when linked, an
                            // email password for email accounts, and the Google action otherwise.
                            StudioPrimaryButton({
                                if (apple) verifyApple = true
                                else if (model.user?.str("auth_method") == "email") verifyEmail = true
                                else model.action(googleOwnerHandoffAction(model, activity) { waiver = it })
                            }, content = { Text(t("account.handoff")) })
                        }
                    }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Taps on the current user, unapproved profiles or suspended users are
                    // ignored. This way target only ever holds an eligible person.
                    ServerListPage(model, "/api/admin/user-directory", secondary = { "${it.str("display_name")} · ${it.str("public_id")}" }) { person ->
                        if (person.str("id") != model.user?.str("id") && person.optBoolean("profile_approved") && !person.optBoolean("suspended")) target = person
                    }
                }
                }
            }
        }
    }
    // The password is cleared on dismiss so it does not carry over to the next attempt. The
    // action's callback can also close this dialog through verifyEmail.
    if (verifyEmail) AlertDialog(
        { verifyEmail = false; password = "" },
        confirmButton = { TextButton({ model.action(emailOwnerHandoffAction(model, password, { waiver = it }, { verifyEmail = it })) }, enabled = !model.busy && password.isNotEmpty()) { Text(t("account.verify")) } },
        dismissButton = { TextButton({ verifyEmail = false; password = "" }) { Text(t("common.cancel")) } },
        title = { Text(t("account.verify")) },
        text = { AuthenticationField(password, { password = it }, "android.current_password", true) }
    )
    if (verifyApple) AppleAccountAction(model, "transfer", { waiver = it }) { verifyApple = false }
    // The confirmation shows the target as "display name · public id", or an empty string if no
    // target is set. Confirming clears waiver first, which closes the prompt. The action's
    // callbacks can then reset target and close the handoff dialog.
    waiver?.let { value ->
        val name = target?.let { "${it.str("display_name")} · ${it.str("public_id")}" }.orEmpty()
        ConfirmAction("account.handoff", name, { waiver = null }, {
                waiver = null
                model.action(completeHandoffAction(model, value, target, { target = it }, { open = it }))
        })
    }
}
