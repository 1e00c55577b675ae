/*
 * Shows the owner's paged, searchable account directory. Typing edits q, and submitting copies the
 * trimmed text into submitted, clears page and bumps retry. The LaunchedEffect keyed on retry and
 * model.revision then runs OwnerUsersLoadTask. Load more calls ownerUsersPageLoad with first
 * false, which appends the next page's items. The loading, failed, page and unavailable states are
 * passed into these helpers and changed there rather than returned, so the list recomposes as they
 * change.
 */
package app.lanlalix.android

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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads the owner's user directory for the submitted search: from the start when [first] is set,
 * else the next page after the one shown, added below it.
 */
internal suspend fun ownerUsersPageLoad(
    model: LanlaLixModel,
    loading: MutableState<Boolean>,
    submitted: MutableState<String>,
    page: MutableState<JSONObject>,
    failed: MutableState<Boolean>,
    first: Boolean,
) {
    // loading stays true until the finally block, and the Load more button is disabled for that
    // time.
    loading.value = true
    try {
        // A first load sends a null cursor, and a later one sends the shown page's next_cursor,
        // both with the same submitted query.
        val next = model.repo.api.request(
            model.repo.path("/api/admin/user-directory", "q" to submitted.value, "cursor" to if (first) null else page.value.str("next_cursor"))
        )
        // Appending keeps the new response's total and next_cursor but replaces its items with old
        // plus new, keeping the first item for each id. For example, shown ids a,b and fetched ids
        // b,c give a,b,c. Ids must stay unique because the list below uses them as keys.
        page.value = if (first) next else next.put("items", listJson((page.value.objects("items") + next.objects("items")).distinctBy { it.str("id") }))
        failed.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        loading.value = false
    }
}

/** Submits the typed search: the list starts over, and bumping [retry] loads it. */
internal fun ownerUsersPageSearch(q: MutableState<String>, submitted: MutableState<String>, retry: MutableIntState, page: MutableState<JSONObject>) {
    // Trimming makes "  ann " and "ann" the same search. Clearing page empties the list and its
    // cursor before the reload. retry changes even when the text does not, so resubmitting the
    // same query still refetches.
    submitted.value = q.value.trim()
    page.value = JSONObject()
    retry.intValue++
}

/** Opens the person's public profile; a suspended or never approved profile can't be shown. */
internal fun ownerUsersPageProfile(open: (String, JSONObject) -> Unit, unavailable: MutableState<Boolean>, person: JSONObject) {
    // optBoolean gives false for a missing key, so a person with no profile_approved field counts
    // as unapproved and is blocked.
    if (person.optBoolean("suspended") || !person.optBoolean("profile_approved")) unavailable.value = true
    else open("profile", json("id" to person.str("id")))
}

/** The owner's directory of accounts: search, open a profile, or set a person's staff permissions. */
@Composable
fun OwnerUsersPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    // q and submitted survive recreation through rememberSaveable, while retry, page and the flags
    // use plain remember and start over.
    val q = rememberSaveable { mutableStateOf("") }
    val submitted = rememberSaveable { mutableStateOf("") }
    val retry = remember { mutableIntStateOf(0) }
    val page = remember { mutableStateOf(JSONObject()) }
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val unavailable = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs on first composition and again whenever the model revision changes or a search bumps
    // retry.
    LaunchedEffect(model.revision, retry.intValue) { OwnerUsersLoadTask(model, loading, submitted, page, failed)() }
    LazyColumn(
        Modifier.fillMaxSize().testTag("owner-users"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { StudioTitle("directory.title", "review.adminRule") }
        // Non-owners see only the title and a notice, with no search or list, though the effect
        // above still runs for them.
        if (model.user.str("role") != "owner") {
            item { StudioNotice(t("directory.ownerOnly")) }
            return@LazyColumn
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StudioSearchField(q.value, { q.value = it }, "directory.search", Modifier.weight(1f).testTag("owner-users-search"), OwnerUsersFieldSearch(q, submitted, retry, page))
                StudioSecondaryButton(OwnerUsersButtonSearch(q, submitted, retry, page)) { Text(t("review.search")) }
            }
        }
        // optInt gives 0 until a loaded page carries a total.
        item { Text("${t("directory.totalUsers")}: ${page.value.optInt("total")}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (unavailable.value) item { StudioNotice(t("directory.profileUnavailable")) }
        if (failed.value) item { StudioNotice(t("review.error")) }
        // Keyed by id, so each id must appear only once in the list.
        items(page.value.objects("items"), key = { it.str("id") }) { person ->
            StudioContentRow(false) {
                StudioFieldHeader(person.str("display_name"), "@" + person.str("public_id"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StudioBadge(t("review.role.${person.str("role")}"))
                    if (person.optBoolean("suspended")) StudioBadge(t("directory.suspended"))
                    if (!person.optBoolean("profile_approved")) StudioBadge(t("directory.pending"))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StudioSecondaryButton(OwnerUsersProfileAction(person, open, unavailable)) { Text(t("directory.openProfile")) }
                    // Owners get no configure button, so an owner's permissions are never opened
                    // from here.
                    if (person.str("role") != "owner") {
                        StudioPrimaryButton(OwnerUsersPermissionsAction(open, person), Modifier.testTag("owner-users-configure")) { Text(t("staff.configure")) }
                    }
                }
            }
        }
        // The empty state needs both no load in progress and no failure, so a failed search shows
        // only the error notice.
        if (loading.value) item { StudioLoadingPanel() }
        else if (!failed.value && page.value.objects("items").isEmpty()) item { StudioEmptyState("directory.empty") }
        // Load more appears only while the last page reported a non-blank next_cursor, and it
        // stays disabled during any load.
        if (page.value.str("next_cursor").isNotBlank()) item {
            StudioSecondaryButton({ scope.launch { ownerUsersPageLoad(model, loading, submitted, page, failed, false) } }, Modifier.fillMaxWidth(), !loading.value) { Text(t("collection.loadMore")) }
        }
    }
}
