/*
 * Small private handlers for a photo detail screen read the current work JSON through workOf and
 * str on each call and turn it into navigation requests via open, given as a route name plus JSON
 * arguments. Other handlers dispatch model actions, start the download launcher or launch album
 * paging on a coroutine scope. A public helper trims lens names.
 */
package app.lanlalix.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun infoOpenProfile(open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    // Profile and block handlers pass the author_id, while interactions and report pass the photo
    // id.
    open("profile", json("id" to str(workOf(work), "author_id")))
}

private fun infoRunAction(model: LanlaLixModel, open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    model.action(WorkInfoAction(open, model, work))
}

internal fun infoOpenInteractions(open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    open("interactions", json("kind" to "photo", "id" to str(workOf(work), "id")))
}

private fun infoDownload(download: ManagedActivityResultLauncher<String, Uri?>, pager: PagerState, work: MutableState<JSONObject>): Unit {
    // The page number is 1-based, so page index 0 of work "42" yields "LanlaLix-42-1.jpg".
    download.launch("LanlaLix-" + str(workOf(work), "id") + "-" + (pager.currentPage + 1) + ".jpg")
}

internal fun reportPhoto(open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    open("report", json("kind" to "photo", "id" to str(workOf(work), "id")))
}

internal fun reportBlockUser(open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    open("blockUser", json("id" to str(workOf(work), "author_id")))
}

private fun launchAlbum(albumScope: CoroutineScope, pager: PagerState, page: Int): Unit {
    albumScope.launch(block = WorkAlbumLaunch(pager = pager, page = page))
}

private fun withdrawConfirm(model: LanlaLixModel, withdraw: MutableState<Boolean>, open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): Unit {
    setWithdraw(withdraw, false)
    model.action(WorkWithdrawAction(model, open, work))
}

// Removes focal lengths ("50mm") and apertures ("f/1.8") from a lens name and collapses whitespace.
fun cleanLens(value: String): String {
    var cleaned: String = value
    // Example: "XF 35mm f/1.4 R" loses "35mm" here and "f/1.4" next, leaving "XF   R", which then
    // collapses to "XF R".
    cleaned = Regex("\\b\\d+(?:\\.\\d+)?\\s*mm\\b", RegexOption.IGNORE_CASE).replace(input = cleaned, replacement = "")
    // IGNORE_CASE also removes "F/2" and "f / 2.8".
    cleaned = Regex("\\bf\\s*/\\s*\\d+(?:\\.\\d+)?", RegexOption.IGNORE_CASE).replace(input = cleaned, replacement = "")
    cleaned = Regex("\\s+").replace(input = cleaned, replacement = " ")
    return cleaned.trim()
}

/** The work that the holder has now. */
private fun workOf(work: MutableState<JSONObject>): JSONObject = work.value

private fun setWithdraw(withdraw: MutableState<Boolean>, value: Boolean) {
    withdraw.value = value
}

/** Opens the work's spot, loading it first. */
private fun WorkInfoAction(open: (String, JSONObject) -> Unit, model: LanlaLixModel, work: MutableState<JSONObject>): suspend () -> Unit =
    { workSpotLoad({ kind, item -> open(kind, item ?: JSONObject()) }, model, workOf(work), mutableStateOf(null)) }

/** Scrolls the album's pager to [page]. */
private fun WorkAlbumLaunch(pager: PagerState, page: Int): suspend CoroutineScope.() -> Unit =
    { WorkPagerScrollAction(pager, page)() }

/** Withdraws the work from review and shows the submissions. */
private fun WorkWithdrawAction(model: LanlaLixModel, open: (String, JSONObject) -> Unit, work: MutableState<JSONObject>): suspend () -> Unit = {
    model.repo.withdraw(workOf(work))
    open("submissions", JSONObject())
}
