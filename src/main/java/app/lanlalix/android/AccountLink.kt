/*
 * Shows a full-screen dialog that runs an Apple account step for "transfer", "delete", or any
 * other purpose, which is treated as linking. The user first proves the current identity through
 * CurrentIdentityProof, using login methods loaded once. Once model.busy clears, the proof goes to
 * appleAccountVerify, which is given setters for the action object and its id. While the id is
 * non-blank and the screen is resumed, pollAppleAccount keeps the action, id and error up to date.
 * A "verified" action shows the target account and needs a second confirmation before
 * appleAccountLinkConfirm runs; closing first deletes any pending action.
 */
package app.lanlalix.android

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Maps a server error code to a translation key; the three expiry codes share one key, and null or
 * any unlisted code falls to "android.link_failed".
 */
internal fun linkFailure(error: String?) = when (error) {
    "account_link_expired", "challenge_expired",
    "invalid_apple_state" -> "android.link_expired"
    "apple_account_not_found" -> "android.link_not_found"
    "account_has_content" -> "android.link_content"
    "apple_account_already_linked" -> "android.link_already"
    "apple_web_not_configured" -> "android.link_unavailable"
    else -> "android.link_failed"
}

/**
 * Lists the unified connections and opens the Apple dialog in "link" mode; the dialog's onClose
 * resets the plain remember flag, which is not kept across activity recreation.
 */
@Composable
internal fun AccountConnections(model: LanlaLixModel) {
    UnifiedAccountConnections(model)
    var linking by remember { mutableStateOf(false) }
    // Disabled while model.busy, so the dialog cannot be opened during another action.
    TextButton({ linking = true }, enabled = !model.busy) { Text(t("android.link_title")) }
    if (linking) AppleAccountAction(model, "link") { linking = false }
}

@Composable
internal fun AppleAccountAction(
    model: LanlaLixModel,
    purpose: String,
    onProof: ((String) -> Unit)? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only the id is saveable: after recreation, action, error and confirm start empty again, and
    // the poll effect keyed on the surviving id refills the action.
    var actionId by rememberSaveable { mutableStateOf("") }
    var action by remember { mutableStateOf(JSONObject()) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // Used only as an effect key: each Retry tap bumps it, which cancels the running poll loop and
    // starts a fresh one.
    var refresh by remember { mutableIntStateOf(0) }
    var verifyingSource by remember { mutableStateOf(false) }
    var loginMethods by remember { mutableStateOf<JSONObject?>(null) }
    // A failed load leaves loginMethods null, which keeps the begin button disabled and the proof
    // screen from showing.
    LaunchedEffect(Unit) { runCatching { loginMethods = model.repo.loginMethods() } }

    // Restarts whenever actionId or refresh changes; a blank id launches nothing, and
    // repeatOnLifecycle cancels the loop when the screen leaves RESUMED.
    LaunchedEffect(actionId, refresh) {
        // Poll the pending action whenever the screen is resumed.
        if (actionId.isNotBlank()) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The id is passed as a getter and setter, so each read sees the current value rather
            // than the one captured when the loop started.
            pollAppleAccount(
                model,
                { actionId },
                { actionId = it },
                { action = it },
                { error = it },
            )
        }
    }
    // Replaces the main dialog, which is only shown while verifyingSource is false.
    if (verifyingSource && loginMethods != null) {
        CurrentIdentityProof(
            model, loginMethods!!, onClose = { verifyingSource = false }, onProof = { proof ->
                verifyingSource = false
                // The proof arrives inside the proof's own action; the Apple step starts once that one ends.
                scope.launch { snapshotFlow { model.busy }.first { !it }; model.action {
                    // Storing the returned id through the last setter changes the effect key
                    // above, which starts polling for the new action.
                    appleAccountVerify(
                        model,
                        proof,
                        purpose,
                        context,
                        { action = it },
                    ) { actionId = it }
                } }
            },
        )
    }
    // Back or outside-tap dismissal is ignored while busy, matching the disabled close button.
    if (!verifyingSource) Dialog(
        onDismissRequest = { if (!model.busy) closeAppleAccountAction(model, onClose) { actionId } },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
    Surface(modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            BrandLogo()
            StudioCloseButton(
                enabled = !model.busy,
                onClick = { closeAppleAccountAction(model, onClose) { actionId } },
            )
        }
        Text(
            t(
                when (purpose) {
                    "transfer" -> "account.handoff"
                    "delete" -> "account.deleteTitle"
                    else -> "android.link_title"
                },
            ),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            t(
                when (purpose) {
                    "transfer" -> "account.handoffHint"
                    "delete" -> "android.link_delete_intro"
                    else -> "android.link_intro"
                },
            ),
        )
        // Shown before any action exists or after one failed, so the user can start over; it stays
        // disabled until login methods have loaded.
        if (actionId.isBlank() || str(action, "state") == "failed") StudioPrimaryButton(
            {
                verifyingSource = true
            }, Modifier.fillMaxWidth(), enabled = !model.busy && loginMethods != null
        ) {
            Text(
                t(
                    when (purpose) {
                        "transfer" -> "confirm"
                        "delete" -> "android.link_delete_confirm"
                        else -> "android.link_begin"
                    },
                )
            )
        }
        // Any state other than "verified" or "failed" counts as still pending; Retry only restarts
        // polling and does not create a new action.
        if (actionId.isNotBlank() && str(action, "state") !in listOf("verified", "failed")) {
            Text(t("android.link_waiting"))
            TextButton(onClick = { refresh++ }) { Text(t("retry")) }
        }
        // The action's own "error" field is turned into a message by linkFailure, e.g.
        // "challenge_expired" shows "android.link_expired".
        if (str(action, "state") == "failed") Text(
            t(linkFailure(str(action, "error"))),
            color = MaterialTheme.colorScheme.error
        )
        // Holds an error reported by the poll loop, separate from a failure recorded in the action
        // itself.
        error?.let { Text(t(it), color = MaterialTheme.colorScheme.error) }
        // Target details need both a "target" object and state "verified"; if either is missing,
        // nothing is shown.
        action.optJSONObject("target")?.takeIf { str(action, "state") == "verified" }?.let { target ->
            Text(t("android.link_verified"), style = MaterialTheme.typography.titleMedium)
            Text(str(target, "display_name"), style = MaterialTheme.typography.headlineSmall)
            Text(str(target, "public_id"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                t(
                    when (purpose) {
                        "transfer" -> "account.handoffHint"
                        "delete" -> "account.deleteBody"
                        else -> "android.link_confirm_body"
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            StudioPrimaryButton(
                onClick = { confirm = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.busy,
            ) {
                Text(
                    t(
                        when (purpose) {
                            "transfer" -> "account.handoff"
                            "delete" -> "account.deleteConfirm"
                            else -> "android.link_confirm"
                        },
                    ),
                )
            }
        }
    }
    }
    // The confirm flag is cleared before the action starts, so the dialog closes at once and
    // cannot be confirmed twice from the same dialog.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = {
            Text(
                t(
                    when (purpose) {
                        "transfer" -> "account.handoff"
                        "delete" -> "account.deleteTitle"
                        else -> "android.link_title"
                    },
                ),
            )
        },
        text = {
            Text(
                t(
                    when (purpose) {
                        "transfer" -> "account.handoffHint"
                        "delete" -> "account.deleteBody"
                        else -> "android.link_confirm_body"
                    },
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                confirm = false
                model.action {
                    // Receives the current id and action as values, plus two callbacks: one clears
                    // only the id, the last clears both the id and the action object.
                    appleAccountLinkConfirm(
                        purpose,
                        model,
                        onProof,
                        onClose = onClose,
                        context,
                        actionId, action,
                        { actionId = "" }) {
                        actionId = ""; action = JSONObject()
                    }
                }
            }) {
                Text(
                    t(
                        when (purpose) {
                            "transfer" -> "account.handoff"
                            "delete" -> "account.deleteConfirm"
                            else -> "android.link_confirm"
                        },
                    ),
                )
            }
        },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text(t("cancel")) } },
    )
    }
}

/**
 * Takes the id as a getter, so the value is read inside model.action at the moment the request is
 * built.
 */
private fun closeAppleAccountAction(model: LanlaLixModel, onClose: () -> Unit, id: () -> String) {
    model.action {
        try {
            // A blank id skips the request, but onClose still runs from the finally block; the id
            // is passed through repo.segment before it is placed in the path.
            if (id().isNotBlank()) model.repo.api.request(
                "/api/account/apple-actions/${model.repo.segment(id())}",
                "DELETE",
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; only other exceptions are
            // swallowed, and onClose runs in every case.
            throw error
        } catch (_: Exception) {
            // Deleting the pending action is best-effort; failures are ignored.
        } finally {
            onClose()
        }
    }
}
