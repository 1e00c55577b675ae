/*
 * Shows one queued item and sends the staff decision on it. A spot is shown by its name and city,
 * and a photo by its caption, image, author and spot. decide runs inside model.action. Spots go to
 * approveSpot or rejectSpot, photos to a single POST to the moderation photo endpoint, and
 * model.changed() and close() follow the request.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

/**
 * One photo or proposed spot under review: approving publishes it, rejecting (with a reason for a
 * photo) keeps it hidden. A photo's decision carries the version it was reviewed at.
 */
@Composable
fun ReviewWorkPage(model: LanlaLixModel, item: JSONObject, close: () -> Unit, open: (String, JSONObject) -> Unit) {
    val reason = rememberSaveable { mutableStateOf("") }
    // Only kind "spot" takes the spot path; any other kind, a missing one included, is handled as
    // a photo.
    val spot = item.str("kind") == "spot"
    fun decide(approved: Boolean) = model.action {
        // The photo body carries the item's version through optInt, so a missing version is sent
        // as 0. It also carries the approval word and the trimmed reason, which is sent on approve
        // as well.
        if (spot) { if (approved) model.repo.approveSpot(item.str("id")) else model.repo.rejectSpot(item.str("id")) }
        else model.repo.api.request("/api/moderation/photos/${model.repo.segment(item.str("id"))}", "POST",
            json("version" to item.optInt("version"), "approval" to if (approved) "approved" else "rejected", "reason" to reason.value.trim()))
        // Reached only after the request returns without throwing, so a failed decision leaves the
        // page open.
        model.changed()
        close()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("review-work"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (spot) {
            StudioFieldHeader(item.str("name"), "review.spotQueue")
            Text(item.str("city_name"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            StudioFieldHeader(item.str("caption"), "review.photo")
            AsyncImage(model.repo.image(item), t("review.preview"), Modifier.fillMaxWidth().height(240.dp), contentScale = ContentScale.Fit)
            Text("${item.str("author")} · ${item.str("spot_name")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            StudioField(reason.value, { reason.value = it.take(500) }, "review.reason", lines = 3)
        }
        StudioPrimaryButton({ decide(true) }, Modifier.fillMaxWidth(), !model.busy) { Text(t("review.approve")) }
        // A photo cannot be rejected without a reason, but a spot can.
        StudioSecondaryButton({ decide(false) }, Modifier.fillMaxWidth(), !model.busy && (spot || reason.value.isNotBlank())) { Text(t("review.reject")) }
    }
}
