/*
 * Turns the navigation entry on top of the stack into its page and keeps each entry's saved state
 * apart. routeContent fills the free height of the caller's column and opens a state scope under
 * stateKey, which joins kind, item id and depth. It then dispatches on route.kind to a page,
 * passing the model, route.item and the open and close callbacks, and a kind that is not listed
 * draws nothing. viewRestore and screenRoute work on the item of the entry revealed when another
 * closes. The lambda from viewRestore writes a saved view back into that item, and screenRoute
 * reads its "__route" object.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** One entry of the workspace's navigation stack: a route kind and the item it shows. */
data class Screen(val kind: String, val item: JSONObject)

/**
 * The route table: shows the screen of the route on top of the stack. [replace] swaps the whole
 * stack.
 */
@Composable
internal fun routeContent(
    holder: SaveableStateHolder,
    route: Screen,
    replace: (List<Screen>) -> Unit,
    column: ColumnScope,
    model: LanlaLixModel,
    open: (String, JSONObject) -> Unit,
    close: () -> Unit,
    depth: Int,
) = with(column) {
    /**
     * weight is only available in ColumnScope, hence with(column). The outer box takes the height
     * left in the column and centres the page horizontally at the top.
     */
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // Saved state is stored per key. For example, a spot with id "7" at depth 2 uses "spot72",
        // so going back to that entry restores its rememberSaveable values, while the same spot
        // opened at another depth starts fresh.
        holder.SaveableStateProvider(route.stateKey(depth)) {
            // Spot pages may grow to 880dp wide, and every other page to 840dp.
            Box(
                Modifier
                    .widthIn(max = if (route.kind == "spot") 880.dp else 840.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Each kind maps to one page, and several read a single field of route.item.
                // Examples are "review" for locationIssues, "spots" for reviewWorks, "city_key"
                // for citySpots and cityManagerApply, "country_code" for directory (blank becomes
                // null) and "id" for userSpots and profile. For profile, getString throws when
                // "id" is absent. "submission" and "photo" share WorkPage, told apart by a flag,
                // and a null item it opens is replaced by an empty object. The seven settings
                // detail kinds pass their own kind to SettingsDetail, and "world" always gets an
                // empty item.
                when (route.kind) {
                    "activity" -> ActivityPage(model, open)
                    "world" -> MapWorkspace(model, JSONObject(), true, close, open)
                    "advertisement" -> AdvertisementDetail(model, route.item, close)
                    "spot" -> SpotPage(model, route.item, open, close)
                    "gallery" -> GalleryPage(model, route.item, open)
                    "personalWorks" -> GalleryPage(model, route.item, open, true)
                    "spotEdit" -> SpotEditor(model, route.item, close)
                    "contributionAdd" -> SpotContributionEditor(model, route.item, close)
                    "contributionDetail" -> SpotContributionDetail(model, route.item, open, close)
                    "contributions" -> SpotContributionsPage(model, route.item, open)
                    "locationIssues" -> LocationIssuesPage(model, route.item.optBoolean("review"), open)
                    "locationReport" -> LocationReportEditor(model, route.item, close = close)
                    "locationIssue" -> LocationIssuePage(model, route.item, close, open)
                    "interactions" -> InteractionsPage(model, route.item, open, close = close)
                    "settings" -> SettingsWorkspace(model, open, false)
                    "privacy" -> PrivacyPage(model)
                    "help" -> HelpPage(model, open)
                    "report" -> ReportEditor(
                        model,
                        route.item,
                        close = close
                    )
                    "blocks" -> BlockedUsersPage(model, open)
                    "blockUser" -> BlockUserPage(model, route.item, close)
                    "cases" -> SafetyCasesPage(model, open = open)
                    "case" -> SafetyCasePage(model, route.item, open, close)
                    "submission", "photo" -> WorkPage(
                        model,
                        route.item,
                        route.kind == "submission",
                        { kind, item -> open(kind, item ?: JSONObject()) },
                        onBack = close
                    )
                    "management" -> ManagementPage(model, open)
                    "reports" -> ReportsQueuePage(model, open = open)
                    "ads" -> AdvertisementsAdmin(model, open)
                    "adEdit" -> AdvertisementEditor(model, route.item, close)
                    "operations" -> OperationsPage(model)
                    "permissions" -> PermissionsPage(model, route.item, close)
                    "users" -> OwnerUsersPage(model, open)
                    "reviewWorks" -> ReviewQueue(
                        model,
                        route.item.optBoolean("spots"),
                        open
                    )
                    "reviewWork" -> ReviewWorkPage(model, route.item, close, open)
                    "overdueDetail" -> {
                        // The overdue entry replaces itself instead of pushing, so backing out
                        // of its destination returns to whatever was below it.
                        OverdueReviewDestination(model, route.item) { kind, item ->
                            close()
                            open(kind, item)
                        }
                    }
                    "overdue" -> OverdueReviewsPage(model, open = open)
                    "reviewProfile" -> ReviewProfilePage(model, route.item, close)
                    "reviewProfiles" -> ProfileReviewQueuePage(model, open = open)
                    "cityManagerReview" -> CityManagerApplicationsPage(
                        model,
                        review = true
                    )

                    "cityManagerApply" -> CityManagerApplicationsPage(
                        model,
                        city = route.item.str("city_key")
                    )
                    "settingsAccount", "settingsSafety", "settingsLocation",
                    "settingsCache", "settingsMaps", "settingsSupport",
                    "settingsDelete" -> SettingsDetail(model, route.kind, open)
                    "draft" -> DraftEditor(model, route.item, close = close)
                    "submissions" -> SubmissionsPage(model, open)
                    "proposals" -> ServerListPage(
                        model,
                        "/api/my/spots",
                        "spots",
                        { it.str("name") },
                        action = { Text(t("open")) },
                        onOpen = { open("spot", it) })
                    "directory" -> DirectoryPage(
                        model,
                        route.item.str("country_code").ifBlank { null },
                        open
                    )
                    "citySpots" -> CollectionScreen(
                        model,
                        kind = "spot",
                        onOpen = open,
                        requestedCity = route.item.str("city_key"),
                        header = {
                            Box(
                                Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The header names the city through Cities.name from the route's
                                // city_key, with "spotDirectory.title" as its second key and
                                // selling turned off.
                                StudioFieldHeader(
                                    Cities.name(LocalContext.current, route.item.str("city_key")),
                                    "spotDirectory.title",
                                    selling = false
                                )
                            }
                        }
                    )
                    "userSpots" -> CollectionScreen(
                        model,
                        kind = "spot",
                        onOpen = open,
                        owner = route.item.str("id")
                    )
                    "badges" -> ContributionBadges(model, route.item, open)
                    "profile" -> ProfileWorkspace(
                        model,
                        route.item.getString("id"),
                        open,
                        close
                    )
                    "profileEdit" -> ProfileEditor(model, onClose = close)
                }
            }
        }
    }
}

/**
 * The key of a route's saved state: kind, id and stack depth, so the same item opened at two
 * depths keeps separate state.
 */
internal fun Screen.stateKey(depth: Int) = "$kind${item.str("id")}$depth"

/**
 * Returns null when the screen is null or its "__route" entry is absent or not an object.
 */
internal fun screenRoute(screen: Screen?) = screen?.item?.optJSONObject("__route")

/**
 * Chosen by the kind of the screen being revealed on close, not the one being closed. The lambda
 * mutates that screen's item in place.
 */
internal fun Screen.viewRestore(): (() -> Unit)? = when (kind) {
    "proposals" -> {
        { item.optString("view").takeIf { it.isNotBlank() }?.let { item.put("__restore", it) } }
    }

    "activity" -> {
        {
            // A blank or missing "activity_view" leaves "__route" untouched.
            item.optString("activity_view").takeIf { it.isNotBlank() }?.let {
                // A "__route" created here holds only "view" and no "kind". optString("kind") then
                // gives "", so close() does not redirect from this screen.
                val route = item.optJSONObject("__route") ?: JSONObject().also {
                    // The new object is stored in the item before "view" is written into it; the
                    // later put still reaches it through the same reference.
                    item.put(
                        "__route",
                        it
                    )
                }
                // Overwrites any earlier "view" in an existing "__route" and keeps its other
                // entries, so a "kind" already there stays.
                route.put("view", it)
            }
        }
    }

    else -> null
}
