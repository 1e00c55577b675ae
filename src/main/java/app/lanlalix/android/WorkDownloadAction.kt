package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Downloads the `/original` file into [uri]. With a non-empty `assets`, downloads
 * the asset at `pager.currentPage` (else the work-level file).
 */
class WorkDownloadAction(private val assets: List<JSONObject>, private val pager: PagerState, private val model: LanlaLixModel, private val uri: Uri, private val context: Context, private val workState: MutableState<JSONObject>) {
    suspend operator fun invoke() {
        // The asset shown on screen supplies the asset id for the asset path.
        val current = assets.getOrElse(pager.currentPage) { JSONObject() }
        // Branches on the work's own assets array, not [assets]; ids pass through repo.segment,
        // giving /api/photos/{work}/assets/{asset}/original or /api/photos/{work}/original.
        val path = if (objects(workState.value, "assets").isEmpty()) "/api/photos/" + model.repo.segment(str(workState.value, "id")) + "/original" else "/api/photos/" + model.repo.segment(str(workState.value, "id")) + "/assets/" + model.repo.segment(str(current, "id")) + "/original"
        model.repo.download(path, uri, context)
    }
}

/** The download of the page showing into [uri], as a model action. */
fun workPageDownloadAction(
    assets: List<JSONObject>, pager: PagerState, model: LanlaLixModel, uri: Uri, context: Context, workState: MutableState<JSONObject>,
): suspend () -> Unit = { WorkDownloadAction(assets, pager, model, uri, context, workState)() }
