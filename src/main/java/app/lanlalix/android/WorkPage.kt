/*
 * Renders the detail screen for one photo work: a toolbar, a pager of its assets, and an info
 * section that is laid out side by side on wide screens and stacked on narrow ones. The work,
 * full-screen and withdraw flags are kept as MutableState objects and handed to the media and info
 * sections, so a write made by one section recomposes the whole screen. On entry a private work is
 * reloaded as a submission, and a public work gets a view request whose counters are merged in.
 * Downloads and withdrawals run in the model's viewModelScope and report through the model's
 * error, downloaded and submitting fields.
 */
package app.lanlalix.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// The WorkPage screen: its state, its effects, and the layout of its
// toolbar, media and info sections.

private const val SHARE_BASE = "https://gallery.example"

/**
 * With reviewOnly true, no toolbar is drawn, nothing is fetched on entry and the private-work
 * header item is left out.
 */
@Composable
fun WorkPage(
    model: LanlaLixModel,
    initial: JSONObject,
    privateWork: Boolean,
    open: (String, JSONObject?) -> Unit,
    reviewOnly: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    val workState = remember { mutableStateOf(initial) }
    var work by workState
    val fullState = remember { mutableStateOf(false) }
    var full by fullState
    val withdrawState = remember { mutableStateOf(false) }
    var withdraw by withdrawState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A work without assets is shown as one asset built from its own fields.
    val assets = work.objects("assets").ifEmpty { listOf(json("id" to work.str("id"), "captured_at" to work.optLong("captured_at"), "capture" to work.optJSONObject("capture"))) }
    // The pager reads assets.size through a lambda, so its page count follows the work when a
    // reload changes its assets.
    val pager = rememberPagerState(pageCount = { assets.size })
    // Aspect ratios are cached by asset id, but only the first asset's ratio sizes the media, and
    // it falls back to 1f until that asset has been measured.
    val ratios = remember { mutableStateMapOf<String, Float>() }
    val ratio = ratios[assets.first().str("id")] ?: 1f
    // Runs again when the id changes or model.revision changes, so bumping the revision refetches
    // the work.
    LaunchedEffect(initial.str("id"), model.revision) {
        try {
            if (!reviewOnly) {
                if (privateWork) {
                    work = model.repo.submission(initial.str("id"))
                } else {
                    val viewed = model.repo.api.request("/api/photos/${model.repo.segment(initial.str("id"))}/view", "POST")
                    // Only the three counters are copied onto a new copy of the current work, so
                    // every other field stays as it was. For example, a response with like_count 5
                    // and no view_count changes only like_count.
                    val merged = JSONObject(work.toString())
                    listOf("like_count", "view_count", "favorite_count").forEach { if (viewed.has(it)) merged.put(it, viewed.get(it)) }
                    work = merged
                }
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so that a restarted or left effect stops instead of being
            // reported as an error.
            if (error is CancellationException) throw error
            model.error = errorKey(error)
        }
    }
    // The user picks a JPEG target. A null link means they cancelled, and then nothing runs.
    val download = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { link ->
        if (link != null) model.viewModelScope.launch {
            model.error = null
            // The asset is taken from the page showing when the picker returns, not when it was
            // opened.
            try {
                WorkDownloadAction(assets, pager, model, link, context, workState)()
                // With 3 assets the message is allSaved formatted with 3. With one asset it is the
                // plain saved message.
                model.downloaded = if (assets.size > 1) copy(context, "photos.allSaved").format(assets.size) else copy(context, "photos.saved")
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                model.error = LanlaLixError.Saving.key()
            }
        }
    }
    val own = work.str("author_id") == model.user?.str("id")
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Share and its link exist only for public works. Report and block are passed as null for
        // the user's own work.
        if (!reviewOnly) DetailToolbar(onBack, if (privateWork) null else "$SHARE_BASE/s/photo/${model.repo.segment(work.str("id"))}", !privateWork, if (own) null else { { reportPhoto(open, workState) } }, if (own) null else { { reportBlockUser(open, workState) } })
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            if (privateWork && !reviewOnly) item { }
            item {
                BoxWithConstraints {
                    // Above 560dp the two sections share the row equally through weight(1f).
                    // Otherwise they stack at full width.
                    if (maxWidth > 560.dp) Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        workPageMedia(ratio, pager, assets, ratios, model, workState, fullState, Modifier.weight(1f))
                        WorkPageInfo(privateWork, reviewOnly, model, open, assets, pager, own, download, workState, context, withdrawState, Modifier.weight(1f))
                    } else Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        workPageMedia(ratio, pager, assets, ratios, model, workState, fullState, Modifier.fillMaxWidth())
                        WorkPageInfo(privateWork, reviewOnly, model, open, assets, pager, own, download, workState, context, withdrawState, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
    // Fallback assets carry no image of their own, so the work's image is used.
    if (full) FullAlbum(assets.map { model.repo.image(work, if (work.objects("assets").isNotEmpty()) it else null) }, pager.currentPage, { page -> scope.launch { pager.animateScrollToPage(page) } }, { full = false })
    if (withdraw) ConfirmAction("submission.withdrawEdit", t("submission.withdrawConfirm"), { withdraw = false }) {
        withdraw = false
        // The submitting flag stops a second withdrawal from starting while one is running.
        if (!model.submitting) model.viewModelScope.launch {
            model.submitting = true
            model.error = null
            try {
                model.repo.withdrawSubmission(work.str("id"))
                // On success the screen navigates to the submissions list with no payload.
                open("submissions", null)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                model.error = errorKey(error)
            }
            // Reached after success or a caught error, which allows the next withdrawal.
            model.submitting = false
        }
    }
}
