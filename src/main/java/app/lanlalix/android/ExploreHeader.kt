/*
 * Builds the header pieces of the explore screen: a row of actions, the city title and a country
 * label. The composables keep no state of their own and write into the MutableState holders the
 * caller passes in. The locate button either starts a location request at once or asks for
 * location permission first. The world button hands off through the open callback, and the city
 * button only raises a flag. The title and the country label both read the displayed city's JSON,
 * with the country falling back to the prefix of its key.
 */
package app.lanlalix.android

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONObject

/**
 * Every state holder is passed through to exploreWorkspaceRequestLocation, so a locate request can
 * update the caller's city, search, scope, focus, recenter point, map rows and saved camera. The
 * locate button is disabled while locating is true, so a second request cannot start before the
 * first one ends.
 */
@Composable
internal fun ExploreActions(
    context: Context,
    coroutineScope: CoroutineScope,
    userMovedMap: MutableState<Boolean>,
    initialLocationHandled: MutableState<Boolean>,
    city: MutableState<JSONObject>,
    query: MutableState<String>,
    scope: MutableState<String>,
    focusRevision: MutableIntState,
    prefs: SharedPreferences,
    framedFor: MutableState<String>,
    savedCamera: MutableState<JSONObject>,
    model: LanlaLixModel,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    open: (String, JSONObject) -> Unit,
    locating: MutableState<Boolean>,
    searchedCity: MutableState<JSONObject?>,
    recenterPoint: MutableState<JSONObject?>,
    mapRows: MutableState<List<JSONObject>>,
    chooseCity: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = {
                // Locate right away when coarse location is already granted, otherwise ask for it.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Records in the private "location" preferences that location is enabled
                    // before the request starts, but only on the path where coarse permission is
                    // already held.
                    context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply()
                    exploreWorkspaceRequestLocation(coroutineScope, prefs, context, model, locating, userMovedMap, initialLocationHandled, city, searchedCity, query, scope, focusRevision, recenterPoint, mapRows, framedFor, savedCamera)
                } else {
                    // Asks for both fine and coarse location. This branch only launches the
                    // request; what follows depends on the launcher's result callback, which the
                    // caller supplies.
                    locationPermission.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                }
            },
            modifier = Modifier.testTag("explore-locate"),
            enabled = !locating.value,
        ) {
            Image(
                rememberVectorPainter(Icons.Outlined.MyLocation),
                t("explore.locate"),
                Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
            )
        }
        // Opens the "world" destination with an empty JSONObject as its argument.
        TextButton(
            { open("world", JSONObject()) },
            Modifier.testTag("explore-world"),
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) { Text(t("explore.world"), maxLines = 1) }
        // Only sets the flag; showing the city chooser is up to whoever observes chooseCity.
        TextButton(
            { chooseCity.value = true },
            Modifier.testTag("explore-choose-city"),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) { Text(t("scope.city"), maxLines = 1) }
    }
}

@Composable
internal fun ExploreCityTitle(displayedCity: JSONObject, context: Context, compact: Boolean, locating: MutableState<Boolean>, modifier: Modifier = Modifier) {
    // A blank "key" shows "city.locating" while a locate is running, and "city.choose" otherwise.
    // A non-blank key is resolved to its name through Cities.
    Text(
        if (str(displayedCity, "key").isBlank()) t(if (locating.value) "city.locating" else "city.choose") else Cities.name(context, str(displayedCity, "key")),
        modifier.testTag("explore-city"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = if (compact) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineLarge,
    )
}

@Composable
internal fun ExploreCountry(displayedCity: JSONObject, configuration: Configuration) {
    // A blank "country" falls back to the key's text before '|'. For example, key "FR|Paris" gives
    // "FR". A key with no '|' is used whole.
    val code = str(displayedCity, "country").ifBlank { str(displayedCity, "key").substringBefore('|') }
    // Only two-letter codes produce a label, so an empty code or "FRA" shows nothing at all.
    if (code.length == 2) {
        // An empty language with the code as region gives the country's name in the first
        // configured locale, such as "France" for "FR" under English.
        val country = Locale("", code).getDisplayCountry(configuration.locales[0])
        Text(
            country,
            Modifier.testTag("explore-country"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
