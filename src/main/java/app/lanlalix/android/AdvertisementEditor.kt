/*
 * Edits one advertisement in saveable local fields. Saving sends them with POST for a new ad or
 * PUT for an existing one, and deleting sends DELETE after a confirmation. Each request runs
 * inside model.action, and model.changed() and close() run only after it returns.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A new ad (blank [item]) or an existing one: its texts, its place in the rotation and whether it
 * is shown. Saving sends the version that was read; an existing ad can be deleted.
 */
@Composable
fun AdvertisementEditor(model: LanlaLixModel, item: JSONObject, close: () -> Unit) {
    // A blank id marks a new ad. It picks the title, the method, the path and whether delete is
    // offered.
    val id = item.str("id")
    // The fields read item only on first composition, so later changes to item are not picked up,
    // while edits survive recreation.
    var title by rememberSaveable { mutableStateOf(item.str("title")) }
    var subtitle by rememberSaveable { mutableStateOf(item.str("subtitle")) }
    var details by rememberSaveable { mutableStateOf(item.str("details")) }
    var website by rememberSaveable { mutableStateOf(item.str("website_url")) }
    // Kept as text for the field. A missing position shows as "0".
    var order by rememberSaveable { mutableStateOf(item.optInt("position").toString()) }
    // A missing flag counts as enabled.
    var enabled by rememberSaveable { mutableStateOf(item.optBoolean("enabled", true)) }
    // Not saveable, so an open confirmation is gone after recreation.
    var deleting by remember { mutableStateOf(false) }
    // A new ad posts to the collection path. An existing one appends its id, passed through
    // repo.segment.
    val path = "/api/admin/advertisements" + if (id.isBlank()) "" else "/" + model.repo.segment(id)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("ad-editor"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StudioTitle(if (id.isBlank()) "ads.add" else "ads.editTitle")
        StudioField(title, { title = it }, "ads.advertiser", placeholder = "ads.nameExample", required = true)
        StudioField(subtitle, { subtitle = it }, "ads.subtitle")
        StudioField(details, { details = it }, "ads.details", "ads.detailsHint", minLines = 3, placeholder = "ads.detailsPlaceholder")
        StudioField(website, { website = it }, "ads.website", "ads.websiteHint", placeholder = "ads.websiteExample")
        // Non-digits are dropped as they are typed, so "1a-2" becomes "12" and a negative order
        // cannot be entered.
        StudioField(order, { order = it.filter(Char::isDigit) }, "ads.order", "ads.rotationHint")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("ads.enabled"), Modifier.weight(1f))
            Switch(enabled, { enabled = it }, Modifier.testTag("ad-enabled"))
        }
        // Save stays disabled while the model is busy or the title is blank.
        StudioPrimaryButton({
            model.action {
                // Texts are trimmed. An empty order makes toIntOrNull return null, so position 0
                // is sent.
                val body = json("title" to title.trim(), "subtitle" to subtitle.trim(), "details" to details.trim(), "website_url" to website.trim(),
                    "position" to (order.toIntOrNull() ?: 0), "enabled" to enabled, "version" to item.optInt("version"))
                // If the request throws, the lines after it do not run and the editor stays open.
                model.repo.api.request(path, if (id.isBlank()) "POST" else "PUT", body)
                model.changed()
                close()
            }
        }, Modifier.fillMaxWidth().testTag("ad-save"), !model.busy && title.isNotBlank()) { Text(t("ads.save")) }
        if (id.isNotBlank()) StudioSecondaryButton({ deleting = true }, Modifier.fillMaxWidth(), !model.busy) { Text(t("ads.delete")) }
    }
    // The flag is cleared before the delete starts, so the dialog closes whether or not the
    // request succeeds.
    if (deleting) ConfirmAction("ads.delete", t("ads.confirmDelete"), { deleting = false }) {
        deleting = false
        model.action {
            model.repo.api.request(path, "DELETE")
            model.changed()
            close()
        }
    }
}
