/*
 * Shows sponsored advertisements in Compose: one composable opens a single ad in a full-screen
 * viewer, another reloads the ad list on every resume and renders it. A separate predicate decides
 * when to show the city pioneer prompt.
 */
package app.lanlalix.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject

@Composable
fun AdvertisementDetail(model: LanlaLixModel, ad: JSONObject, onClose: () -> Unit = {}) {
    val context = LocalContext.current
    // When image_url is blank, the image falls back to the per-ad image endpoint, built from the
    // segmented id and resolved by api.url.
    val image = model.repo.api.url(
        str(
            ad,
            "image_url"
        ).ifBlank { "/api/public/advertisements/" + model.repo.segment(str(ad, "id")) + "/image" })
    // Keyed on context and ad, so the website click handler is rebuilt only when either changes.
    val openSponsor = remember(context, ad) { { external(context, str(ad, "website_url")) } }
    // websiteHost is empty when website_url has no parseable host.
    AdvertisementImageViewer(
        url = image,
        title = str(ad, "title"),
        onClose = onClose,
        onWebsite = openSponsor,
        details = str(ad, "details"),
        subtitle = str(ad, "subtitle"),
        websiteHost = Uri.parse(str(ad, "website_url")).host.orEmpty()
    )
}

@Composable
fun DetailAdvertisement(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val ads = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        // Reload the advertisements every time the screen is resumed
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadDetailAdvertisements(model, ads)
        }
    }
    // Nothing is drawn until a load yields at least one ad.
    if (ads.value.isNotEmpty()) Advertisements(model, open, ads.value)
}

/**
 * True only for a city-scoped search with a city, no query or topic, no loading or failure, and
 * empty results.
 */
fun showCityPioneerPrompt(
    city: String,
    scope: String,
    query: String,
    topic: String,
    busy: Boolean,
    failed: Boolean,
    empty: Boolean,
): Boolean =
    city.isNotBlank() && scope == "city" && query.isBlank() && topic.isBlank() && !busy &&
        !failed && empty
