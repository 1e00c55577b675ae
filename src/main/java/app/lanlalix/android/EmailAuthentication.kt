/*
 * Validates email and password input and drives a full-screen email dialog with three modes
 * ("login", "register", "reset") and two phases: first credentials, then an emailed code.
 * AuthenticationField draws each input, and EmailAuthentication holds the state. It uses
 * validEmail and validNewPassword to decide when each primary button is enabled. It passes the
 * state holders themselves to requestEmailAuthentication and submitEmailAuthentication inside
 * model.action, so those calls can read and change mode, phase, fields and the registration id.
 * Mode, email, phase and registration id are saved across recreation, while passwords, code and
 * the reset notice are only remembered.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

// 8 to 20 code points with an ASCII upper- and lower-case letter, a digit and a punctuation or symbol
// character, and none that is whitespace, control, format, surrogate, private-use or unassigned.
fun validNewPassword(value: String): Boolean {
    // Length counts Unicode code points rather than UTF-16 chars, so a character outside the basic
    // plane counts once. For example, "Aa1!😀xyz" is 8 code points and 9 chars, so it passes. The
    // letter and digit checks accept ASCII only, so a password such as "éééééé1!" fails for lack
    // of A–Z and a–z.
    val points = value.codePoints().toArray()
    return points.size in 8..20 &&
        points.any { it in 'A'.code..'Z'.code } &&
        points.any { it in 'a'.code..'z'.code } &&
        points.any { it in '0'.code..'9'.code } &&
        points.any {
            // Character.getType returns an Int while the category constants are Bytes, so the type
            // is narrowed before the list lookup.
            Character.getType(it).toByte() in listOf(
                Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
                Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
                Character.OTHER_PUNCTUATION, Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL,
                Character.MODIFIER_SYMBOL, Character.OTHER_SYMBOL
            )
        } &&
        points.none {
            // isSpaceChar also catches Unicode space separators such as the no-break space, which
            // isWhitespace does not report.
            Character.isWhitespace(it) || Character.isSpaceChar(it) ||
                Character.getType(it).toByte() in listOf(
                    Character.CONTROL, Character.FORMAT, Character.SURROGATE, Character.PRIVATE_USE, Character.UNASSIGNED
                )
        }
}

fun validEmail(value: String) =
    Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(value.trim()) && value.length <= 254

/**
 * The label is a translation key, and its translated text serves as both the visible caption and
 * the field's accessibility description. The password flag takes precedence over the code flag
 * when choosing the keyboard; with neither set, the email keyboard is used.
 */
@Composable
fun AuthenticationField(
    value: String, onChange: (String) -> Unit, label: String, password: Boolean = false, code: Boolean = false
) {
    // Each field keeps its own reveal toggle, so the two password fields show or hide
    // independently; the toggle is not saved and returns to hidden after recreation.
    var reveal by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val description = t(label)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = description, style = MaterialTheme.typography.bodySmall)
        // The Done action clears focus, which closes the keyboard instead of moving to the next
        // field.
        OutlinedTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            visualTransformation = if (password && !reveal) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = if (password) KeyboardType.Password else if (code) KeyboardType.NumberPassword else KeyboardType.Email,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }), singleLine = true,
            shape = MaterialTheme.shapes.medium,
            trailingIcon = {
                if (password) {
                    IconButton(onClick = { reveal = !reveal }) {
                        Icon(
                            if (reveal) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = t(if (reveal) "android.hide_password" else "android.show_password")
                        )
                    }
                }
            }
        )
        // The policy hint appears under the field only for the reset-phase new password; register
        // mode shows the same text separately below the repeat field.
        if (label == "android.new_password") {
            Text(t("android.password_policy"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun EmailAuthentication(model: LanlaLixModel, methods: JSONObject, onClose: () -> Unit) {
    // Holds one of "login", "register" or "reset"; any other value falls into the login branches
    // of the when and if checks below.
    val modeState = rememberSaveable { mutableStateOf("login") }
    var mode by modeState
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    // 0 enter address and password; otherwise enter the emailed code.
    val phaseState = rememberSaveable { mutableIntStateOf(0) }
    var phase by phaseState
    // Set and read only through registrationState inside the request and submit calls; here it is
    // only cleared by the Back button.
    val registrationState = rememberSaveable { mutableStateOf("") }
    var registration by registrationState
    // Passwords and the code use plain remember, so they never go into saved instance state and
    // start empty after recreation.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val repeatedState = remember { mutableStateOf("") }
    var repeated by repeatedState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val resetDoneState = remember { mutableStateOf(false) }
    var resetDone by resetDoneState
    val focus = LocalFocusManager.current
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's dialog width.
    Dialog(
        // Dismissal is ignored while the model is busy.
        onDismissRequest = { if (!model.busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // imePadding together with verticalScroll keeps the lower fields and buttons reachable
            // when the keyboard is open.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()
                    .verticalScroll(rememberScrollState()).padding(22.dp).testTag("email-auth"),
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    BrandLogo()
                    // The close button is disabled while busy, for the same reason
                    // onDismissRequest is ignored then.
                    StudioCloseButton(onClose, enabled = !model.busy)
                }
                Text(
                    when (mode) { "register" -> t("android.email_register_title"); "reset" -> t("android.reset"); else -> t("android.email_login") },
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(t("android.email_intro"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // resetDoneState is handed to submitEmailAuthentication; every mode switch below
                // sets it back to false, which hides the notice.
                if (resetDone) StudioNotice(t("android.reset_done"))
                if (phase == 0) {
                    if (mode != "reset") {
                        // The login/register switch is hidden in reset mode. Switching clears
                        // passwords, code and the reset notice but keeps the typed email.
                        StudioSegments(
                            listOf("login" to "android.login", "register" to "android.register"),
                            mode, { selected -> mode = selected; password = ""; repeated = ""; code = ""; resetDone = false }
                        )
                    }
                    // Trimming on every change removes leading and trailing whitespace as soon as
                    // it is typed or pasted.
                    AuthenticationField(email, { email = it.trim() }, "android.email")
                    if (mode != "reset") AuthenticationField(password, { password = it }, "android.password", password = true)
                    if (mode == "login") {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                            TextButton({
                                mode = "reset"; password = ""; repeated = ""; code = ""; resetDone = false
                            }, enabled = !model.busy, modifier = Modifier.testTag("email-forgot-password")) { Text(t("android.reset")) }
                        }
                    }
                    if (mode == "register") AuthenticationField(repeated, { repeated = it }, "android.password_repeat", password = true)
                    if (mode == "register") Text(t("android.password_policy"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    if (mode == "register") Text(t("android.email_review_note"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Login only bounds the password to 1..128 chars; the new-password policy is
                    // not applied. A missing "email_login" flag reads as false and disables the
                    // button.
                    val canSubmitLogin = !model.busy && validEmail(email) && password.length in 1..128 &&
                        methods.optBoolean("email_login")
                    // Reset mode asks for no password here, because the new one is entered with
                    // the code. Register mode needs a policy-valid password that matches the
                    // repeat. Each mode checks its own server flag.
                    val canRequestCode = !model.busy && validEmail(email) &&
                        (if (mode == "reset") true else validNewPassword(password)) && (mode != "register" || password == repeated) &&
                        methods.optBoolean(if (mode == "register") "email_registration" else "password_reset")
                    StudioPrimaryButton({
                        focus.clearFocus()
                        // If a call throws, the steps after it do not run, so fields are cleared
                        // and phase changes only on success.
                        // The registration id is the only link between this request and the later
                        // verify call, so it is kept in saved state with phase and cleared whenever
                        // phase goes back to 0.
                        model.action {
                            // Only the state holders are passed, so whatever these calls write
                            // shows up in the recomposed dialog.
                            requestEmailAuthentication(model, onClose, modeState, emailState, passwordState, registrationState, phaseState, repeatedState)
                        }
                    }, modifier = Modifier.fillMaxWidth().testTag("email-auth-submit"), enabled = if (mode == "login") canSubmitLogin else canRequestCode) {
                        Text(t(if (mode == "login") "android.login" else "android.send_code"))
                    }
                } else {
                    Text(email, style = MaterialTheme.typography.titleMedium)
                    StudioNotice(t("android.code_sent"))
                    // Input is reduced to digits and capped at 10, so pasting "12a3456" leaves
                    // "123456".
                    AuthenticationField(code, { code = it.filter(Char::isDigit).take(10) }, "android.code", code = true)
                    if (mode == "reset") {
                        AuthenticationField(password, { password = it }, "android.new_password", password = true)
                        AuthenticationField(repeated, { repeated = it }, "android.password_repeat", password = true)
                    }
                    // The code must be exactly 6 or 10 digits; lengths 7 to 9 keep the button
                    // disabled. In reset mode the new password must also meet the policy and match
                    // its repeat.
                    val canVerify = !model.busy && code.length in listOf(6, 10) &&
                        (mode != "reset" || (validNewPassword(password) && password == repeated))
                    StudioPrimaryButton({
                        focus.clearFocus()
                        model.action {
                            submitEmailAuthentication(model, onClose, modeState, emailState, codeState, registrationState, passwordState, phaseState, repeatedState, resetDoneState)
                        }
                    }, modifier = Modifier.fillMaxWidth().testTag("email-auth-verify"), enabled = canVerify) {
                        // Only register mode labels this button "verify"; login and reset both use
                        // the reset label.
                        Text(t(if (mode == "register") "android.verify" else "android.reset"))
                    }
                    // Going back clears the code and the registration id but keeps email and
                    // passwords, so a new request can be sent straight away.
                    TextButton({ phase = 0; code = ""; registration = "" }, enabled = !model.busy) { Text(t("android.back")) }
                }
                // This extra Back button is the only way out of reset mode besides closing, since
                // the login/register switch is hidden there.
                if (phase == 0 && mode == "reset") {
                    StudioSecondaryButton({
                        mode = "login"; password = ""; repeated = ""; code = ""; resetDone = false
                    }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) { Text(t("android.back")) }
                }
                // Shown in every mode during phase 0 whenever the "email_registration" flag is
                // false or missing, including login and reset.
                if (phase == 0 && !methods.optBoolean("email_registration")) {
                    Text(t("android.mail_unavailable"), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
