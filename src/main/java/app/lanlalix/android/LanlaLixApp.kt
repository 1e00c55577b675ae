package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The whole app: a splash until the stored session is checked, then the terms consent while the
 * server asks for it, the welcome screen while signed out, the suspension notice for a suspended
 * account, and the workspace. Map consent and
 * errors show above whichever is open.
 */
@Composable
fun LanlaLixApp(model: LanlaLixModel = viewModel()) {
    LanlaLixAppTheme {
        CompositionLocalProvider(LocalContentTranslations provides model.translations) {
            Surface(Modifier.fillMaxSize()) {
                when {
                    !model.ready -> Column(
                        Modifier.fillMaxSize().testTag("splash"),
                        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BrandLogo(large = true)
                        CircularProgressIndicator()
                    }
                    model.legalNeeded -> TermsConsent(model, onClose = {})
                    model.user == null -> LoginScreen(model)
                    model.user?.optBoolean("suspended") == true -> SuspendedAccount(model)
                    else -> StudioWorkspace(model)
                }
            }
            AMapPrivacyHost()
            (model.error?.let { t(it) } ?: model.downloaded)?.let { text ->
                AlertDialog(
                    onDismissRequest = { model.error = null; model.downloaded = null },
                    confirmButton = { TextButton({ model.error = null; model.downloaded = null }) { Text(t("ok")) } },
                    text = { Text(text, Modifier.testTag("app-error")) },
                )
            }
        }
    }
}
