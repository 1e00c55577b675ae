/*
 * Builds the navigation chrome shown above each route in the app. A route's kind string, plus an
 * optional JSON item, is first mapped to a StudioChromeSpec. StudioRouteChrome then reads that
 * spec to draw one of four things: nothing, a settings header, a navigation row with a back or
 * close action and an optional centred title, or that row with a brand logo pinned beneath it. The
 * one onBack callback serves both the back button and the close button.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * How a route's chrome looks: self-contained routes draw their own, a pinned brand sits below the
 * navigation row, close-only routes offer close instead of back, and a title centres the row.
 */
data class StudioChromeSpec(
    val selfContained: Boolean = false,
    val pinnedBrand: Boolean = false,
    val closeOnly: Boolean = false,
    val navigationTitle: String = "",
)

/** True inside a route whose chrome shows a navigation title. */
val LocalStudioNavigationTitle = staticCompositionLocalOf { false }

/**
 * Resolves a spec by matching the kind against fixed groups, and the first matching branch wins.
 * Any kind that is not listed falls to a default spec, which gives a plain back button and no
 * title. Titles are translation keys that StudioRouteChrome passes to t(). The item is read only
 * for "gallery" and "personalWorks", where optBoolean returns false when "notes" is missing so the
 * title stays "gallery.all", and for "directory".
 */
internal fun studioChromeSpec(kind: String, item: JSONObject = JSONObject()): StudioChromeSpec = when (kind) {
    "profile", "world", "spot", "photo", "submission", "advertisement", "interactions" ->
        StudioChromeSpec(selfContained = true)
    "contributions", "reviewWorks", "ads", "management", "locationIssues", "users", "citySpots" ->
        StudioChromeSpec(pinnedBrand = true)
    "settings", "draft", "profileEdit", "spotEdit", "adEdit" ->
        StudioChromeSpec(closeOnly = true)
    "help" ->
        StudioChromeSpec(navigationTitle = "help.title", pinnedBrand = true)
    "cases" ->
        StudioChromeSpec(navigationTitle = "safety.cases")
    "case" ->
        StudioChromeSpec(navigationTitle = "safety.caseDetail")
    "settingsSupport" ->
        StudioChromeSpec(navigationTitle = "support.title")
    "legalSky" ->
        StudioChromeSpec(navigationTitle = "sky.license")
    "settingsMaps" ->
        StudioChromeSpec(navigationTitle = "map.providerTitle")
    "settingsCache" ->
        StudioChromeSpec(navigationTitle = "cache.title")
    "privacy" ->
        StudioChromeSpec(navigationTitle = "legal.title")
    "legalTerms" ->
        StudioChromeSpec(navigationTitle = "terms.title")
    "legalMaps" ->
        StudioChromeSpec(navigationTitle = "maps.licenses")
    "blocks", "settingsSafety" ->
        StudioChromeSpec(navigationTitle = "safety.title")
    "report" ->
        StudioChromeSpec(navigationTitle = "safety.report", closeOnly = true)
    "blockUser" ->
        StudioChromeSpec(navigationTitle = "safety.block", closeOnly = true)
    "reports" ->
        StudioChromeSpec(navigationTitle = "safety.reports")
    "photoDestination" ->
        StudioChromeSpec(navigationTitle = "photos.destination", closeOnly = true)
    "reviewProfiles" ->
        StudioChromeSpec(navigationTitle = "profile.review.queue")
    "reviewProfile" ->
        StudioChromeSpec(navigationTitle = "profile.review.queue", closeOnly = true)
    "cityManagerApply" ->
        StudioChromeSpec(navigationTitle = "cityManager.apply")
    "cityManagerReview" ->
        StudioChromeSpec(navigationTitle = "cityManager.queue")
    "permissions" ->
        StudioChromeSpec(navigationTitle = "staff.title", closeOnly = true)
    "operations" ->
        StudioChromeSpec(navigationTitle = "ops.title")
    "settingsLocation" ->
        StudioChromeSpec(navigationTitle = "locationSettings.title")
    "settingsAccount" ->
        StudioChromeSpec(navigationTitle = "android.identity_title")
    "settingsDelete" ->
        StudioChromeSpec(navigationTitle = "account.deleteTitle")
    "gallery", "personalWorks" ->
        StudioChromeSpec(navigationTitle = if (item.optBoolean("notes")) "spot.notes.all" else "gallery.all")
    "submissions" ->
        StudioChromeSpec(navigationTitle = "submissions.all")
    // Without a country the directory offers a close action instead of going back.
    "directory" ->
        StudioChromeSpec(pinnedBrand = true, closeOnly = item.str("country_code").isBlank())
    "badges", "locationReport", "locationIssue", "contributionDetail", "contributionAdd" ->
        StudioChromeSpec(pinnedBrand = true, closeOnly = true)
    else -> StudioChromeSpec()
}

/**
 * Draws nothing when the spec is self-contained. Otherwise the navigation row comes first, and for
 * pinned-brand routes the brand box follows as a second element so it sits below the row.
 */
@Composable
fun StudioRouteChrome(kind: String, item: JSONObject = JSONObject(), onBack: () -> Unit) {
    val spec = studioChromeSpec(kind, item)
    if (spec.selfContained) return
    // The "settings" header is chosen by kind before the spec's flags are read, so its closeOnly
    // flag has no effect. It draws the logo with a close button pushed to the end, and a large
    // "settings" headline beneath them.
    if (kind == "settings") {
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 22.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandLogo()
                Spacer(Modifier.weight(1f))
                StudioCloseButton(onBack)
            }
            Text(t("settings"), style = MaterialTheme.typography.headlineLarge)
        }
        return
    }
    // Measures the translated "close" label so the two side slots can grow to fit the localised
    // text. This measurement runs for every route that reaches this point, including routes that
    // do not show a close action.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val closeTextWidth = with(density) {
        measurer.measure(
            text = t("close"),
            style = MaterialTheme.typography.labelLarge,
        ).size.width.toDp()
    }
    // Close routes reserve the label width plus 32dp, but never less than 64dp. A 40dp label gives
    // 72dp, while a 20dp label gives 52dp, which is raised to 64dp. Other routes reserve 44dp,
    // which matches the back button's size.
    val actionWidth = if (spec.closeOnly) maxOf(64.dp, closeTextWidth + 32.dp) else 44.dp
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("route-navigation"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a title, both side boxes share the same actionWidth even when one of them is empty.
        // The weighted title therefore stays centred in the row instead of shifting towards the
        // empty side.
        if (spec.navigationTitle.isNotBlank()) {
            Box(Modifier.width(actionWidth), contentAlignment = Alignment.CenterStart) {
                // In the titled layout the back button appears only on routes that are not
                // close-only. When the route is close-only, this start slot stays empty.
                if (!spec.closeOnly) StudioRouteBackButton(onBack)
            }
            Text(
                text = t(spec.navigationTitle),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // The trailing slot holds the close button only on close-only routes, so every titled
            // route shows exactly one action.
            Box(Modifier.width(actionWidth), contentAlignment = Alignment.CenterEnd) {
                if (spec.closeOnly) StudioCloseButton(onBack)
            }
        } else {
            // Without a title, the route shows either a back button at the start or a close button
            // that the weighted spacer pushes to the end, never both.
            if (!spec.closeOnly) StudioRouteBackButton(onBack)
            Spacer(Modifier.weight(1f))
            if (spec.closeOnly) StudioCloseButton(onBack)
        }
    }
    // The brand box uses the same 22dp horizontal padding and background colour as the settings
    // header. It carries the "route-pinned-brand" test tag.
    if (spec.pinnedBrand) {
        Box(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 22.dp, vertical = 8.dp)
                .testTag("route-pinned-brand"),
            contentAlignment = Alignment.TopStart,
        ) { BrandLogo() }
    }
}

/**
 * Renders a 44dp circular button with a half-transparent surface fill and a 0.6dp outline, and
 * calls onBack when it is pressed.
 */
@Composable
private fun StudioRouteBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(44.dp)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f), CircleShape)
            .border(0.6f.dp, MaterialTheme.colorScheme.outline, CircleShape),
    ) {
        // The auto-mirrored arrow flips direction in right-to-left layouts, so "back" keeps
        // pointing towards the start edge.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
