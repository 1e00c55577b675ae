/*
 * Shows legal terms in a full-screen dialog by loading a JSON document from the model's repository
 * and rendering each section as a titled text block. A language code derived from the device
 * locale picks an entry under "languages", with "en" as the fallback. A failed load adds a button,
 * and tapping it bumps a counter that restarts the load effect.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun ReadOnlyTerms(model: LanlaLixModel, onClose: () -> Unit) {
    // Starts as an empty JSONObject, so no sections appear until the load succeeds.
    var legal by remember { mutableStateOf(JSONObject()) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val locale = LocalConfiguration.current.locales[0]
    // Chinese is split by script or region: zh-TW or script Hant gives "zh-Hant", zh-CN gives
    // "zh-Hans", and other locales use the bare code such as "fr".
    val lang = when (locale.language) {
        "zh" -> if (locale.script == "Hant" || locale.country in listOf("HK", "TW", "MO")) "zh-Hant" else "zh-Hans"
        else -> locale.language
    }
    // Keyed on retry, so each increment cancels the running fetch and starts a new one.
    LaunchedEffect(retry) {
        try {
            legal = model.repo.legal()
            failed = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // legal keeps its previous value, so any sections already shown stay visible.
            failed = true
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                StudioRouteChrome("legalTerms", onBack = onClose)
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // With no entry for lang or "en", no sections are listed and only the failure
                    // button can appear.
                    val languages = legal.optJSONObject("languages")
                    (languages?.optJSONObject(lang) ?: languages?.optJSONObject("en"))
                        ?.objects("sections")
                        ?.forEach { section ->
                            item {
                                StudioSection(section.str("title")) {
                                    Text(
                                        section.str("body"),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    if (failed) item {
                        StudioSecondaryButton({ retry++ }) { Text(tr("保留目前条款")) }
                    }
                }
            }
        }
    }
}
