/*
 * Drives the flow that links another sign-in provider (email, Google or Apple) to the signed-in
 * account. UnifiedAccountConnections loads the account's login methods and lists each provider as
 * connected or connectable. Picking a provider opens BindIdentity, which first shows
 * CurrentIdentityProof to obtain a proof token and only then shows its own dialog. That dialog
 * steps through a mode string: start, code, waiting, or any other value such as preview, which
 * shows the server's binding status. Server failure reasons become translation keys through
 * bindingError; when the binding dialog closes, the list clears its selection and reloads the
 * methods.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject

// Maps a server-side binding failure reason to a translation key.
internal fun bindingError(reason: String): String = when (reason) {
    "wrong_google_account", "binding_wrong_credentials" -> "android.binding_wrong"
    "binding_attempt_expired", "binding_reauthentication_required", "account_link_expired" -> "android.link_expired"
    "binding_provider_conflict", "binding_provider_already_connected" -> "android.binding_conflict"
    "email_code_invalid_or_expired" -> "android.invalid_credentials"
    "apple_web_not_configured" -> "android.link_unavailable"
    "binding_accounts_have_content", "account_has_content" -> "android.binding_content"
    "binding_account_restricted" -> "android.binding_restricted"
    else -> "android.link_failed"
}

// Only Apple's own authorization endpoint may be opened externally.
@Throws(JSONException::class)
internal fun openAppleVerification(context: Context, value: JSONObject) {
    // getString throws JSONException when authorization_url is absent, which the @Throws
    // declaration passes on to the caller.
    val authorization = Uri.parse(value.getString("authorization_url"))
    require(authorization.scheme == "https" && authorization.host == "appleid.apple.com" && authorization.path == "/auth/authorize")
    context.external(authorization.toString())
}

/**
 * Full-screen dialog in which the user re-proves the current identity with one of the account's
 * providers; on success it hands a proof string to onProof. Submitting runs through model.action;
 * a pending Apple attempt is then awaited in the background while the screen is resumed.
 */
@Composable
internal fun CurrentIdentityProof(model: LanlaLixModel, methods: JSONObject, onClose: () -> Unit, onProof: (String) -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Providers keep the fixed order email, google, apple, and only those whose flag is true in
    // methods are offered. If none are true, method starts as "", and the submit button stays
    // disabled.
    val available = listOf("email", "google", "apple").filter { methods.optBoolean(it) }
    val method = remember { mutableStateOf(available.firstOrNull() ?: "") }
    val password = remember { mutableStateOf("") }
    // attemptId is saveable, unlike the password and error state, so a pending attempt resumes
    // polling after the activity is recreated.
    val attemptId = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever attemptId changes. A blank id does nothing. Otherwise
    // repeatOnLifecycle runs awaitAppleProof each time the screen reaches RESUMED and cancels it
    // when the screen drops below, until the effect itself is cancelled.
    LaunchedEffect(attemptId.value) {
        if (attemptId.value.isNotBlank()) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            awaitAppleProof(model, onProof, attemptId, password, error)
        }
    }
    // Dismissal by back or outside tap is ignored while the model is busy, matching the disabled
    // close button.
    Dialog(
        onDismissRequest = { if (!model.busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(22.dp).testTag("identity-proof"), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    BrandLogo()
                    StudioCloseButton(enabled = !model.busy, onClick = onClose)
                }
                Text(t("android.binding_verify_current"), style = MaterialTheme.typography.headlineMedium)
                Text(t("android.binding_proof_note"), style = MaterialTheme.typography.bodyMedium)
                available.forEach { provider ->
                    Row {
                        RadioButton(
                            selected = method.value == provider,
                            onClick = { if (attemptId.value.isBlank()) method.value = provider },
                        )
                        // The enabled flag locks the choice while an attempt is pending, just as
                        // the radio button's own onClick check does.
                        TextButton(onClick = { method.value = provider }, enabled = attemptId.value.isBlank()) {
                            Text(t("android.provider_$provider"))
                        }
                    }
                }
                // Only the email method asks for the current password; other providers take no
                // input here.
                if (method.value == "email") AuthenticationField(password.value, { password.value = it }, "android.current_password", password = true)
                error.value?.let { StudioNotice(t(it)) }
                // While an attempt is pending, the spinner replaces submit. Submit needs a method
                // and, for email only, a non-empty password. The server's refusal shows here, as
                // Apple's does.
                if (attemptId.value.isNotBlank()) {
                    CircularProgressIndicator()
                    Text(t("android.link_waiting"))
                } else StudioPrimaryButton(
                    {
                        model.action {
                            // submitCurrentProof returns a function, which is invoked at once
                            // inside the model action. Only ApiFailure is turned into an on-screen
                            // error key; any other exception leaves this block.
                            try { submitCurrentProof(model, context, activity, onProof, method, attemptId, password)() }
                            catch (failure: ApiFailure) { error.value = bindingError(failure.reason) }
                        }
                    },
                    Modifier.fillMaxWidth().testTag("identity-proof-submit"),
                    !model.busy && method.value.isNotBlank() && (method.value != "email" || password.value.isNotEmpty()),
                ) { Text(t("continue")) }
            }
        }
    }
}

/**
 * Settings section listing the three providers with their connection state, plus the launcher for
 * BindIdentity.
 */
@Composable
internal fun UnifiedAccountConnections(model: LanlaLixModel) {
    // Keyed by the user id, so switching user drops the old methods back to null until the new
    // load finishes.
    val methods = remember(model.user?.str("id")) { mutableStateOf<JSONObject?>(null) }
    val selected = rememberSaveable { mutableStateOf("") }
    val reloadToken = remember { mutableIntStateOf(0) }
    // Reloads when the user id changes or reloadToken is bumped. A failed load is swallowed, so
    // methods stays null and the loading text with its retry button remains. Cancellation is
    // rethrown so that the effect can still be cancelled.
    LaunchedEffect(model.user?.str("id"), reloadToken.intValue) {
        runCatching { methods.value = model.repo.loginMethods() }
            .exceptionOrNull()?.let { if (it is CancellationException) throw it }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(t("android.identity_title"), style = MaterialTheme.typography.titleMedium)
        Text(t("android.binding_intro"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val state = methods.value
        if (state == null) {
            Text(t("android.loading"))
            TextButton(onClick = { reloadToken.intValue += 1 }) { Text(t("android.retry")) }
        } else listOf("email", "google", "apple").forEach { provider ->
            val connected = state.optBoolean(provider)
            // A provider can be connected only when its own <provider>_ready flag and the
            // account-wide binding_allowed flag are both true and the model is idle.
            val ready = state.optBoolean("${provider}_ready")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t("android.provider_$provider"), style = MaterialTheme.typography.bodyMedium)
                    if (provider == "email" && connected) {
                        // The email hint line appears only for a connected email provider.
                        Text(state.str("email_hint"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (connected) Text(t("android.binding_connected"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                else TextButton(
                    onClick = { selected.value = provider },
                    enabled = !model.busy && ready && state.optBoolean("binding_allowed"),
                    modifier = Modifier.testTag("bind-$provider"),
                ) { Text(t("android.connect")) }
            }
        }
    }
    val state = methods.value
    // selected is saveable but methods is not. After recreation, the binding dialog reappears only
    // once the methods have loaded again.
    if (selected.value.isNotBlank() && state != null) {
        BindIdentity(model, selected.value, state) {
            selected.value = ""
            // Bumping the token reloads the methods, so a provider that was just linked shows as
            // connected.
            reloadToken.intValue += 1
        }
    }
}

/**
 * Two-stage dialog: proof of the current identity first, then the binding steps for the chosen
 * provider, ending with a confirmation prompt.
 */
@Composable
internal fun BindIdentity(model: LanlaLixModel, provider: String, methods: JSONObject, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val proof = remember { mutableStateOf("") }
    // Held with plain remember, so after recreation the proof token is gone and the user must
    // prove their identity again, even though bindingId and mode survive.
    val verifyingProof = remember { mutableStateOf(true) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val repeated = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val bindingId = rememberSaveable { mutableStateOf("") }
    val status = remember { mutableStateOf(JSONObject()) }
    val mode = rememberSaveable { mutableStateOf("start") }
    val confirm = remember { mutableStateOf(false) }
    // Runs again on each change of bindingId or mode. In preview mode, the binding status is
    // fetched once, and errors other than cancellation go to model.setError. In waiting mode,
    // refreshBindingStatus runs each time the screen is resumed.
    LaunchedEffect(bindingId.value, mode.value) {
        if (bindingId.value.isNotBlank() && mode.value == "preview") {
            try {
                status.value = model.repo.api.request("/api/account/bindings/" + model.repo.segment(bindingId.value))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                model.setError(errorKey(error))
            }
        }
        if (bindingId.value.isNotBlank() && mode.value == "waiting") {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                refreshBindingStatus(model, bindingId, status, mode)
            }
        }
    }
    // No binding UI is shown until the proof dialog returns a token. Closing the proof dialog
    // closes the whole flow through onClose.
    if (verifyingProof.value) {
        CurrentIdentityProof(model, methods, onClose) { token ->
            proof.value = token
            verifyingProof.value = false
        }
    } else Dialog(
        onDismissRequest = { if (!model.busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(22.dp).testTag("identity-binding"), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    BrandLogo()
                    StudioCloseButton(enabled = !model.busy, onClick = onClose)
                }
                Text(t("android.binding_add") + " · " + t("android.provider_$provider"), style = MaterialTheme.typography.headlineMedium)
                Text(t("android.binding_intro"), style = MaterialTheme.typography.bodySmall)
                // Re-verifying clears every step's input and state and returns to the proof
                // dialog. The button is hidden while waiting, since a poll is in progress.
                if (mode.value != "waiting") TextButton(enabled = !model.busy, onClick = {
                    proof.value = ""
                    password.value = ""
                    repeated.value = ""
                    code.value = ""
                    bindingId.value = ""
                    mode.value = "start"
                    status.value = JSONObject()
                    verifyingProof.value = true
                }) { Text(t("android.binding_reverify")) }
                when (mode.value) {
                    "start" -> {
                        if (provider == "email") {
                            AuthenticationField(email.value, { email.value = it.trim() }, "android.email")
                            AuthenticationField(password.value, { password.value = it }, "android.new_password", password = true)
                            AuthenticationField(repeated.value, { repeated.value = it }, "android.password_repeat", password = true)
                            Text(t("android.binding_email_note"), style = MaterialTheme.typography.bodySmall)
                        }
                        StudioPrimaryButton(
                            { model.action(startBinding(model, provider, activity, context, proof, email, password, bindingId, repeated, mode, status)) },
                            Modifier.fillMaxWidth().testTag("binding-start"),
                            !model.busy && proof.value.isNotBlank() && (provider != "email" || validEmail(email.value)
                                && validNewPassword(password.value) && password.value == repeated.value),
                        ) { Text(t(if (provider == "email") "android.send_code" else "confirm")) }
                    }
                    "code" -> {
                        Text(email.value)
                        StudioNotice(t("android.code_sent"))
                        // Input keeps digits only and at most ten. The button accepts exactly 6 or
                        // 10 digits, so 8 digits, for example, leave it disabled.
                        AuthenticationField(code.value, { code.value = it.filter(Char::isDigit).take(10) }, "android.code", code = true)
                        StudioPrimaryButton(
                            { model.action(verifyEmailCode(model, bindingId, code, status, mode)) },
                            Modifier.fillMaxWidth().testTag("binding-verify-email"),
                            !model.busy && code.value.length in listOf(6, 10),
                        ) { Text(t("confirm")) }
                    }
                    "waiting" -> {
                        CircularProgressIndicator()
                        Text(t("android.link_waiting"))
                    }
                    else -> {
                        // Any other mode, preview included, shows the server's status: a mapped
                        // error, the account that will be kept, and a note chosen by the status
                        // mode.
                        if (status.value.str("error").isNotBlank()) StudioNotice(t(bindingError(status.value.str("error"))))
                        status.value.optJSONObject("target")?.let { target ->
                            Text(t("android.binding_keep_account"), style = MaterialTheme.typography.titleMedium)
                            Text(target.str("display_name"), style = MaterialTheme.typography.headlineSmall)
                            Text(target.str("public_id"))
                            Text(
                                t(
                                    when (status.value.str("mode")) {
                                        "keep_current", "use_existing" -> "android.binding_empty_note"
                                        else -> "android.binding_confirm_note"
                                    },
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The confirm button appears only when the server sets can_confirm, and it
                        // opens a second confirmation prompt instead of binding at once.
                        if (status.value.optBoolean("can_confirm")) StudioPrimaryButton(
                            { confirm.value = true },
                            Modifier.fillMaxWidth().testTag("binding-confirm"),
                            !model.busy,
                        ) { Text(t("confirm")) }
                    }
                }
            }
        }
    }
    if (confirm.value) ConfirmAction(
        "android.binding_confirm",
        t("android.binding_confirm_note"),
        { confirm.value = false },
        {
            // The prompt is hidden before the action starts, so it cannot be confirmed twice;
            // confirmBinding receives onClose to end the flow.
            confirm.value = false
            model.action(confirmBinding(model, onClose, status, bindingId))
        },
    )
}
