/*
 * Builds a directory list row whose blank or non-blank city key decides both the label and the
 * destination. A country row shows its country name localized to the app language, a city row
 * shows the city name, and a tap hands the row's item to the open callback.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.Locale
import org.json.JSONObject

private class DirectoryGroupClick(
    private val open: (String, JSONObject) -> Unit,
    private val city: String,
    private val group: JSONObject
) : () -> Unit {
    /**
     * Uses the same blank-city test as the row label, so country rows route to "directory" and
     * city rows to "citySpots".
     */
    override fun invoke() = open(if (city.isBlank()) "directory" else "citySpots", group)
}

/** A row of the spot directory: a country (opening its cities) or a city (opening its spots), with its spot total. */
@Composable
internal fun LazyItemScope.directoryRow(item: JSONObject, context: Context, open: (String, JSONObject) -> Unit) {
    // An absent city key reads as blank here, marking the item as a country.
    val city = item.str("city_key")
    StudioNavigationRow(
        if (city.isBlank()) Locale("", item.str("country_code")).getDisplayCountry(AndroidLanguages.locale(context)) else Cities.name(context, city),
        t("spotDirectory.total").replace("%lld", item.optInt("spot_total").toString()),
        DirectoryGroupClick(open, city, item),
        true,
        Modifier.testTag("directory-" + city.ifBlank { item.str("country_code") }),
    )
}
