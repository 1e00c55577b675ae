/*
 * Draws the heading of the explore list from state holders that the caller owns. Every part is
 * recomputed on each recomposition from those holders and from one call, showCityPioneerPrompt,
 * which runs three times with the same seven inputs. Because the inputs match, the three checks
 * always agree: they hide the title row, suppress the city hint, and show the pioneer prompt in
 * place of the empty notice. The only writes start from the menu, which sets coverMenu, and from
 * the sort and prompt callbacks.
 */
package app.lanlalix.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Header of the explore list: title with result count, cover sort menu,
// hints, loading and error state, and the empty or city pioneer notice.
@Composable
internal fun LazyItemScope.listHeadingItem(
    displayedCity: JSONObject,
    global: Boolean,
    model: LanlaLixModel,
    open: (String, JSONObject) -> Unit,
    scope: MutableState<String>,
    query: MutableState<String>,
    topic: MutableState<String>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    coverMenu: MutableState<Boolean>,
    coverMode: MutableState<String>,
    prefs: SharedPreferences,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The title row, with its count and sort menu, is left out whenever the pioneer prompt
        // will be shown further down.
        if (!showCityPioneerPrompt(
                displayedCity.str("key"),
                scope.value,
                query.value,
                topic.value,
                busy.value,
                failed.value,
                rows.value.isEmpty(),
            )
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title key is picked in order. Global mode always gives the recent title;
                // otherwise a blank query gives the city-top title. For example, global false with
                // a query of "  " is blank, so "explore.cityTop" is used.
                Text(
                    t(
                        if (global) "spotDirectory.recent"
                        else if (query.value.isBlank()) "explore.cityTop"
                        else "explore.searchResults",
                    ),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // In global mode the count comes from total. Otherwise it is the number of rows
                // held, so 12 rows show "12" whatever total holds.
                Text(
                    text = (if (global) total.intValue else rows.value.size).toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The cover sort menu exists only outside global mode.
                if (!global) {
                    Box {
                        // The button only opens the menu. Dismissing closes it, and closing after
                        // a choice depends on applySortOption, which receives coverMenu.
                        TextButton(
                            onClick = { coverMenu.value = true },
                            modifier = Modifier.height(36.dp),
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                        ) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = coverMenu.value,
                            onDismissRequest = { coverMenu.value = false },
                        ) {
                            // Each of the three fixed sort keys also builds its label key, such as
                            // "photos.sort.mostLiked". It is passed with coverMode to
                            // sortOptionTrailing to draw the item's trailing content.
                            for (sort in listOf("random", "mostViewed", "mostLiked")) {
                                DropdownMenuItem(
                                    text = { Text(t("photos.sort.$sort")) },
                                    onClick = { applySortOption(sort, prefs, coverMode, coverMenu) },
                                    trailingIcon = { sortOptionTrailing(sort, coverMode) },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Global mode always shows its hint and a divider. The city hint needs a blank query, the
        // "city" scope and no pioneer prompt.
        if (global) {
            Text(
                t("spotDirectory.recentHint"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(Modifier.padding(top = 10.dp))
        } else if (query.value.isBlank() && scope.value == "city" &&
            !showCityPioneerPrompt(
                displayedCity.str("key"),
                scope.value,
                query.value,
                topic.value,
                busy.value,
                failed.value,
                rows.value.isEmpty(),
            )
        ) {
            Text(
                t("explore.cityTopHint"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Busy and failed are checked separately, so the bar and the error notice can appear
        // together.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (failed.value) {
            StudioNotice(t("android.network_error"))
        }
        // The prompt and the empty notice never both appear. The prompt's action starts a
        // publishing draft for the displayed city, with true as its flag.
        if (showCityPioneerPrompt(
                displayedCity.str("key"),
                scope.value,
                query.value,
                topic.value,
                busy.value,
                failed.value,
                rows.value.isEmpty(),
            )
        ) {
            CityPioneerPrompt({ beginPublishingDraft(model, true, open, displayedCity) })
        } else if (!busy.value && !failed.value && rows.value.isEmpty()) {
            StudioNotice(t(if (global) "spotDirectory.empty" else "search.empty"))
        }
    }
}
