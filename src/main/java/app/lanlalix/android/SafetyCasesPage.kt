/*
 * Lists the user's safety cases from one request made each time model.revision changes, and a
 * tapped card opens the "case" route. cases starts as null, which shows a loading panel. A failed
 * request leaves cases unchanged and reports the error through model.error instead. Unread cases
 * get a semibold first line.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** The safety cases the user reported or received, unread ones in bold; a row opens its case. */
@Composable
fun SafetyCasesPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    var cases by remember { mutableStateOf<List<JSONObject>?>(null) }
    LaunchedEffect(model.revision) {
        try {
            cases = model.repo.api.request("/api/my/safety-cases").objects("items")
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load, when the revision changes again or the screen
            // leaves, is not reported as an error.
            throw e
        } catch (e: Exception) {
            // The error key goes to the shared model. After a first failure cases stays null, so
            // the loading panel keeps showing.
            model.error = errorKey(e)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("safety-cases"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(t("safety.casesHint"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The empty state appears only once a response has set cases to an empty list.
        if (cases == null) item { StudioLoadingPanel() } else if (cases!!.isEmpty()) item { StudioEmptyState("safety.none") }
        items(cases.orEmpty()) { case ->
            StudioListCard(Modifier.testTag("safety-case-row"), { open("case", case) }) {
                Text(
                    "${t("safety.target.${case.str("target_kind")}")} · ${t("safety.reason.${case.str("reason")}")}",
                    fontWeight = if (case.optBoolean("unread")) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The second line combines the user's side in the case with the case's phase, both
                // through localized keys.
                Text(
                    "${t("safety.role.${case.str("side")}")} · ${t("safety.phase.${case.str("phase")}")}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
