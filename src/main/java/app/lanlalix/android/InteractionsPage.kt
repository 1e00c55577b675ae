/*
 * Loads who liked and who saved one item and lists them in two sections, "likes" then "saves".
 * Each person is a row with thumbnail, name and elapsed time, and tapping the row opens their
 * profile. The page state starts null, which shows a loading block. The LaunchedEffect fills it
 * with the server response, or with an empty object on failure, so both sections then show their
 * empty text.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Who liked and who saved a photo, a spot or a profile ([item] holds its kind and id), and how long ago; a person opens
 * their profile.
 */
@Composable
fun InteractionsPage(model: LanlaLixModel, item: JSONObject, open: (String, JSONObject) -> Unit, close: () -> Unit) {
    // null means not loaded yet; an empty JSONObject means the load finished with nothing or
    // failed.
    var page by remember { mutableStateOf<JSONObject?>(null) }
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on kind, id and model.revision, so the request runs again for another item or after
    // any revision change, and the previous run is cancelled.
    LaunchedEffect(item.str("kind"), item.str("id"), model.revision) {
        page = try {
            model.repo.api.request(model.repo.path("/api/interactions", "kind" to item.str("kind"), "id" to item.str("id")))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a load stopped by new keys or by leaving the page
            // neither raises the error dialog nor overwrites page.
            throw e
        } catch (e: Exception) {
            // The key goes to model.error, which the app-wide dialog shows. Returning the empty
            // object ends the loading state.
            model.error = errorKey(e)
            JSONObject()
        }
    }
    LazyColumn(Modifier.fillMaxSize().testTag("interactions-page"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { StudioTitle("interactions.people") }
        // Copied to a local val so the null check smart-casts; page itself is a delegated
        // property.
        val shown = page
        // For each section a heading comes first. When the item kind is "user", the likes heading
        // uses interactions.spotLikes instead of interactions.likes.
        if (shown == null) item { StudioLoadingBlock() }
        else listOf("likes", "saves").forEach { section ->
            item { Text(t(if (section == "likes" && item.str("kind") == "user") "interactions.spotLikes" else "interactions.$section"), style = MaterialTheme.typography.titleMedium) }
            // objects() skips non-object entries and gives an empty list for a missing field, so a
            // failed load shows two empty sections.
            val people = shown.objects(section)
            if (people.isEmpty()) item { Text(t("interactions.empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(people) { person ->
                Row(
                    Modifier.fillMaxWidth().clickable { open("profile", json("id" to person.str("id"))) }.testTag("interaction-person"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PersonThumbnail(model, person.str("id"), person.str("display_name"), 34)
                    Text(person.str("display_name"), Modifier.weight(1f))
                    // optLong yields 0 when created_at is missing; the elapsed text uses the
                    // device's first locale.
                    Text(interactionDuration(person.optLong("created_at"), locale), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
