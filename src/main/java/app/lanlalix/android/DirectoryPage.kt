/*
 * Renders a paged spot directory from a JSON response. The page, busy, loaded and failed state
 * holders are shared by the launch effect, the list items and the button's coroutine, and all of
 * them pass through loadDirectory. The list shows a header, a total, one row per item, and then
 * exactly one of a loading panel, an empty state or a retry/load-more button, chosen from those
 * flags.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

// Spot directory: lists countries, or the cities of one country, and reloads from the
// first page whenever the country or the model revision changes.
@Composable
fun DirectoryPage(
    model: LanlaLixModel,
    country: String?,
    open: (String, JSONObject) -> Unit,
) {
    // Starts as an empty JSONObject, so pageOf(page) yields no items and no cursor until the first
    // load.
    val page = remember { mutableStateOf(JSONObject()) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Read here so the effect below restarts when the model's revision changes.
    val revision = model.revision
    // Clearing page and loaded before loading keeps the old rows and total from showing under the
    // new country.
    androidx.compose.runtime.LaunchedEffect(country, revision) {
        setPage(page, JSONObject())
        setLoaded(loaded, false)
        loadDirectory(model, country, busy, failed, page, loaded)
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("spot-directory"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            StudioFieldHeader(
                if (country == null) {
                    t("spotDirectory.title")
                } else {
                    // A locale with only a region lets getDisplayCountry name the code in the
                    // app's language; for example, "FR" gives "France" under an English locale.
                    Locale("", country).getDisplayCountry(AndroidLanguages.locale(context))
                },
                if (country == null) "spotDirectory.countries" else "spotDirectory.cities",
                false,
            )
        }
        item { HorizontalDivider(color = LanlaLixTheme.Spot.PanelStroke) }
        if (isLoaded(loaded)) {
            item {
                Text(
                    t("spotDirectory.total").replace("%lld", pageOf(page).optInt("spot_total").toString()),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        val items = pageOf(page).objects("items")
        // Each key joins country_code and city_key, so each pair must be unique within the list,
        // because LazyColumn rejects duplicate keys.
        items(items, key = { "${it.str("country_code")}${it.str("city_key")}" }) { item ->
            directoryRow(item, context, open)
        }
        if (isBusy(busy)) item { StudioLoadingPanel() }
        // Shown only after a finished load with no error and no items, so it does not appear
        // during the first load.
        if (isLoaded(loaded) && !isBusy(busy) && !hasFailed(failed) && pageOf(page).objects("items").isEmpty()) {
            item { StudioEmptyState("spotDirectory.empty") }
        }
        // One button serves two cases: retry after a failed load, or fetching more when the page
        // carries a non-blank next_cursor.
        if (hasFailed(failed) || pageOf(page).str("next_cursor").isNotBlank()) {
            item {
                Button(
                    onClick = {
                        scope.launch {
                            // Runs in the composition's scope, not in the effect, so a later
                            // change of country or revision restarts the effect without cancelling
                            // this call.
                            loadDirectory(model, country, busy, failed, page, loaded, force = true)
                        }
                    },
                    enabled = !isBusy(busy),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = LanlaLixTheme.Layout.TouchTarget)
                            .testTag("spot-directory-load-more"),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = LanlaLixTheme.Spot.GoldBright,
                            contentColor = LanlaLixTheme.Spot.PanelStrong,
                        ),
                    shape = RoundedCornerShape(LanlaLixTheme.Radius.minimum),
                ) {
                    Text(t(if (hasFailed(failed)) "spot.retry" else "spotDirectory.load_more"))
                }
            }
        }
    }
}
