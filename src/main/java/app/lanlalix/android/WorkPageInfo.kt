/*
 * Renders the information column shown beside a work's photo pager on its detail screen. It reads
 * the work from a shared MutableState and the current page from the PagerState, so per-photo
 * details follow the page being viewed. The privateWork, reviewOnly and own flags decide which
 * parts appear, such as approval status, interaction stats, ads, owner actions or downloads. Taps
 * go outward through the open callback, model.action, the download launcher or withdrawState.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

// Info column of a work page: review status, topics, interaction stats, author,
// capture details, and the owner and download actions.
@Composable
internal fun WorkPageInfo(
    privateWork: Boolean, reviewOnly: Boolean, model: LanlaLixModel, open: (String, JSONObject?) -> Unit,
    assets: List<JSONObject>, pager: PagerState, own: Boolean,
    download: ManagedActivityResultLauncher<String, Uri?>, workState: MutableState<JSONObject>,
    context: Context, withdrawState: MutableState<Boolean>,
    modifier: Modifier
) {
    val work by workState
    Column(modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (privateWork && !reviewOnly) {
            // The approval value is built into a translation key, so each approval state needs its
            // own review.status entry.
            Text(t("review.status.${work.str("approval")}"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1.08f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(work.strings("topics").joinToString(" · ") { copy(context, "topic.$it") }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                if (!privateWork) {
                    // In review mode both callbacks are null. Each toggle sends the inverse of the
                    // work's current liked or saved flag.
                    InteractionStats(
                        model,
                        "photo",
                        work,
                        false,
                        if (!reviewOnly && (!privateWork || work.str("approval") == "approved")) {{ model.action { LikePhotoAction(model, workState)() } }} else null,
                        if (!reviewOnly && (!privateWork || work.str("approval") == "approved")) {{ model.action { SavePhotoAction(model, workState)() } }} else null
                    )
                }
            }
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.End
            ) {
                // The author row is hidden only when the viewer owns a private work. Tapping it
                // opens the user route with a JSON object that holds just the author id.
                if (!own || !privateWork) Row(Modifier.clickable { open("profile", JSONObject().put("id", work.str("author_id"))) }, verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model.repo.api.url("/api/public/users/${model.repo.segment(work.str("author_id"))}/avatar"), contentDescription = null, modifier = Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    Text(work.str("author"), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Uses the first locale in the device configuration to format the date.
                val coverLocale = LocalConfiguration.current.locales[0]
                // Indexing assets by the current page needs a non-empty asset list that lines up
                // with the pager's pages.
                val coverDateText = captureDateText(work, assets[pager.currentPage], coverLocale)
                Text(
                    coverDateText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (!privateWork && work.str("caption").isNotBlank()) AuthoredText(work.str("caption"), style = MaterialTheme.typography.bodyLarge)
        // For a private work, a spot proposal takes the place of the normal spot destination.
        if (privateWork && work.optJSONObject("spot_proposal") != null) {
            val proposal = work.getJSONObject("spot_proposal")
            SpotProposalPanel(
                model,
                proposal,
            )
        } else {
            WorkSpotDestination(model, work, open)
        }
        if (privateWork && work.str("caption").isNotBlank()) AuthoredText(work.str("caption"), style = MaterialTheme.typography.bodyLarge)
        // A capture on the current asset takes priority over the work-level capture. If neither
        // exists, no summary is drawn.
        val assetCapture = assets[pager.currentPage].optJSONObject("capture")
        (assetCapture ?: work.optJSONObject("capture"))?.let { CaptureSummary(it) }
        if (!privateWork && !reviewOnly) DetailAdvertisement(model, open)
        // optLong returns 0 for a missing key, so the note appears only when the work or the
        // current asset reports a positive source_bytes.
        if (work.optLong("source_bytes") > 0 || assets[pager.currentPage].optLong("source_bytes") > 0) {
            Text(t("photos.adjustedCopy"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A blank approval counts as approved, so an owned work with no approval field still gets
        // the edit button. Withdrawn works are excluded here and get the resubmit button instead.
        // The button only sets withdrawState; the caller reacts to it.
        if (!reviewOnly && own && work.str("approval").ifBlank { "approved" } in listOf("pending", "approved", "rejected")) StudioSecondaryButton(
            { withdrawState.value = true },
            Modifier.fillMaxWidth().testTag("work-edit-submission")
        ) {
            Icon(LanlaLixIcons.edit, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(t(if (privateWork) "submission.withdrawEdit" else "submission.edit"))
        }
        // The resubmit call runs before navigating to the submission route, both inside one
        // model.action block.
        if (!reviewOnly && own && work.str("approval") == "withdrawn") StudioPrimaryButton({ model.action { model.repo.resubmitWorkForReview(work.str("id")); open("submission", work) } }, Modifier.fillMaxWidth()) { Text(t("submission.resubmit")) }
        // A withdrawn work is also edited as a draft that keeps its photos on the server.
        if (!reviewOnly && own && work.str("approval") == "withdrawn") StudioSecondaryButton({ model.action { importDraftSubmission(open, model, workState) } }, Modifier.fillMaxWidth(), content = editSubmissionText)
        // Owners of public works get a way to see who liked and saved them.
        if (!privateWork && !reviewOnly && own) StudioSecondaryButton({ infoOpenInteractions(open, workState) }, Modifier.fillMaxWidth().testTag("work-interactions")) { Text(t("likes.view")) }
        if (!reviewOnly && !privateWork) {
            // The file name joins the work id with the 1-based page number. For example, id "w7"
            // on page index 0 gives "w7-1.jpg".
            if (work.optBoolean("download_allowed")) StudioSecondaryButton(
                { download.launch("${work.str("id")}-${pager.currentPage + 1}.jpg") },
                Modifier.fillMaxWidth()
            ) { Text(t("photos.download")) } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(t("photos.downloadDisabled"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The reason notice ignores the privacy, review and ownership flags and appears whenever
        // the work has a non-blank reason.
        if (work.str("reason").isNotBlank()) StudioNotice(work.str("reason"))
    }
}
