/*
 * Shows an advertisement in a full-screen dialog whose layout depends on screen height: under 500
 * dp it counts as landscape, so the title goes in the top bar and the website button sits beside
 * the host text; otherwise a header block is shown and the host and button are stacked. When
 * details text is present, the artwork sits above it in a scrolling column, and tapping the
 * artwork sets zoomArtwork, which opens a second full-screen dialog. Without details, the zoomable
 * artwork fills the middle of the screen directly. AdvertisementZoomArtwork keeps its own scale,
 * offset and load state, keyed on the url, so a new url resets zoom and loading.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.input.pointer.pointerInput
import coil3.compose.AsyncImage

/**
 * Composes the advertisement dialog and, while zoomArtwork is true, the zoom dialog as well.
 * onClose serves as both the dismiss request and the close button action, and onWebsite goes only
 * to the website buttons. Blank optional strings hide their rows rather than showing empty text.
 */
@Composable
internal fun AdvertisementImageViewer(
    url: String,
    title: String,
    onClose: () -> Unit,
    onWebsite: () -> Unit,
    details: String = "",
    subtitle: String = "",
    websiteHost: String = "",
) {
    // Screen height in dp decides the layout, not orientation. A phone turned sideways reporting
    // 411 dp counts as landscape, while a tablet whose height is 800 dp does not, even when
    // sideways.
    val landscape = LocalConfiguration.current.screenHeightDp < 500
    // Keyed on url so a new advertisement starts with the zoom dialog closed.
    var zoomArtwork by remember(url) { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("advertisement-fullscreen"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In landscape the header block below is skipped, so the title moves here;
                    // otherwise the bar shows t("ads.label"). A weight of 1f with one ellipsized
                    // line keeps the close button in view however long the text is.
                    Text(
                        text = if (landscape) title else t("ads.label"),
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    StudioCloseButton(onClose)
                }
                // Header block only for the portrait layout; the subtitle is capped at three
                // lines.
                if (!landscape) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(title, style = MaterialTheme.typography.titleLarge)
                        if (subtitle.isNotBlank()) {
                            Text(
                                subtitle,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // weight(1f) gives this middle region all the height left over by the header and
                // footer. The website button therefore stays pinned at the bottom, and only this
                // column scrolls.
                if (details.isNotBlank()) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp)
                            .testTag("advertisement-details-scroll"),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Starts square until the image loads, and is keyed on url so a new
                        // advertisement does not inherit the previous ratio.
                        var ratio by remember(url) { mutableFloatStateOf(1f) }
                        val zoomLabel = t("ads.zoomArtwork")
                        // onSuccess stores width divided by height, with height raised to at least
                        // 1 to avoid dividing by zero, then clamps the result to 0.1 to 10. For
                        // example, 1200x300 gives 4.0, and 2000x100 gives 20, clamped to 10.
                        // Tapping the image opens the zoom dialog.
                        AsyncImage(
                            model = url,
                            contentDescription = zoomLabel,
                            modifier = Modifier.fillMaxWidth()
                                .then(
                                    if (landscape) Modifier.heightIn(max = 220.dp)
                                    else Modifier.aspectRatio(ratio),
                                )
                                .clickable { zoomArtwork = true }
                                .testTag("advertisement-fullscreen-image"),
                            contentScale = ContentScale.Fit,
                            onSuccess = { state ->
                                ratio = (state.result.image.width.toFloat() /
                                    state.result.image.height.coerceAtLeast(1)).coerceIn(0.1f, 10f)
                            },
                        )
                        Text(
                            details,
                            modifier = Modifier.fillMaxWidth()
                                .testTag("advertisement-copy"),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                } else {
                    // With no details there is nothing to scroll, so the zoomable artwork takes
                    // the whole middle region itself.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AdvertisementZoomArtwork(url)
                    }
                }
                if (landscape) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weights 1 and 2 give the host one third of the row and the button two
                        // thirds. The box is kept even when the host is blank, so the button keeps
                        // the same width.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (websiteHost.isNotBlank()) {
                                Text(
                                    websiteHost,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        StudioPrimaryButton(
                            onClick = onWebsite,
                            modifier = Modifier.weight(2f).testTag("advertisement-website"),
                        ) {}
                    }
                } else {
                    // Portrait footer: the host is centred above a full-width button.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (websiteHost.isNotBlank()) {
                            Text(
                                websiteHost,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        StudioPrimaryButton(
                            onClick = onWebsite,
                            modifier = Modifier.fillMaxWidth().testTag("advertisement-website"),
                        ) {}
                    }
                }
            }
        }
    }
    // Composed after the advertisement dialog, so its window opens over it. Dismissing it or
    // pressing its close button only resets zoomArtwork, which leaves the advertisement dialog
    // open underneath.
    if (zoomArtwork) {
        Dialog(
            onDismissRequest = { zoomArtwork = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        StudioCloseButton({ zoomArtwork = false })
                    }
                    // weight(1f) gives the artwork all the height below the close row.
                    Box(modifier = Modifier.weight(1f)) {
                        AdvertisementZoomArtwork(url)
                    }
                }
            }
        }
    }
}

/**
 * Shows one image with pinch zoom, panning while zoomed, double-tap zoom, a loading spinner and a
 * retry button after a failed load.
 */
@Composable
private fun AdvertisementZoomArtwork(url: String) {
    // State keyed on url resets for a new image. retry is not keyed; only changes to its value
    // matter, not the value itself.
    var scale by remember(url) { mutableFloatStateOf(1f) }
    var x by remember(url) { mutableFloatStateOf(0f) }
    var y by remember(url) { mutableFloatStateOf(0f) }
    var failed by remember(url) { mutableStateOf(false) }
    var loaded by remember(url) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // Each gesture multiplies scale by the factor and clamps it to 1 to 6; for example, scale 5
    // with factor 1.5 gives 7.5, clamped to 6. Returning to 1 zeroes the offset so the artwork
    // recentres. Pan only accumulates while zoomed in, and rotation is ignored.
    val zoom = rememberTransformableState { factor, pan, _ ->
        scale = (scale * factor).coerceIn(1f, 6f)
        if (scale == 1f) {
            x = 0f
            y = 0f
        } else {
            x += pan.x
            y += pan.y
        }
    }
    // clip = true stops the scaled image from drawing outside this box, for instance over the
    // close row above it.
    Box(
        modifier = Modifier.fillMaxSize()
            .graphicsLayer { clip = true },
        contentAlignment = Alignment.Center,
    ) {
        // A new key recreates the image, which reloads it after a failure.
        key(retry) {
            // The graphics layer applies scale and offset around the layer's centre. canPan only
            // accepts pans while zoomed in. pointerInput is keyed on url so the tap detector
            // restarts for a new image. A double tap toggles between 1 and 2.5 and always
            // recentres. onSuccess and onError set loaded and failed to opposite values.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
                    .testTag("advertisement-fullscreen-image")
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = x
                        translationY = y
                    }
                    .transformable(
                        zoom,
                        canPan = { scale > 1f },
                    )
                    .pointerInput(url) {
                        detectTapGestures(onDoubleTap = {
                            scale = if (scale > 1f) 1f else 2.5f
                            x = 0f
                            y = 0f
                        })
                    },
                contentScale = ContentScale.Fit,
                onSuccess = {
                    loaded = true
                    failed = false
                },
                onError = {
                    failed = true
                    loaded = false
                },
            )
        }
        // The spinner shows while neither flag is set, which covers the first load and each retry.
        if (!loaded && !failed) CircularProgressIndicator()
        // Retry clears failed so the spinner reappears, and bumps retry so the key block recreates
        // AsyncImage. loaded is still false from onError, so the spinner condition holds until the
        // new load finishes.
        if (failed) TextButton(onClick = { failed = false; retry += 1 }) {
            Text("")
        }
    }
}
