/*
 * Shows a list of image URLs as a full-screen dialog gallery over black, where each page loads its
 * image asynchronously, can be pinch- or double-tap zoomed and panned, and offers a retry when
 * loading fails. The pager state holds the current page. The current page's gestures set a shared
 * zoomed flag, which turns off pager swiping while a photo is enlarged. Changing page clears that
 * flag and reports the new index through onPage. Each page index keeps its own scale, offsets and
 * load status.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import coil3.compose.AsyncImage

/** Swipeable, pinch-zoomable full-resolution gallery. */
@Composable
fun FullAlbum(urls: List<String>, initial: Int, onPage: (Int) -> Unit = {}, onClose: () -> Unit) {
    // An empty list shows nothing, which also keeps the clamp below from getting the range 0 to -1
    // (lastIndex of an empty list), which would throw.
    if (urls.isEmpty()) return
    // An out-of-range start index is clamped, so initial 7 with 3 urls opens page 2 and initial -1
    // opens page 0.
    val pager = rememberPagerState(initialPage = initial.coerceIn(0, urls.lastIndex)) { urls.size }
    var zoomed by remember { mutableStateOf(false) }
    // Runs on every page change, including first composition, so onPage also fires for the
    // starting page.
    LaunchedEffect(pager.currentPage) { zoomed = false; onPage(pager.currentPage) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The viewer sits over a black canvas; tell the native bars they sit over
        // mostly-dark content so their icons flip to white and keep staying legible.
        val view = LocalView.current
        SideEffect {
            // Bar appearance is only changed when the view's parent supplies a dialog window;
            // otherwise the effect returns without doing anything.
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        Box(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
            // One composed neighbour on each side lets adjacent images start loading before they
            // are swiped in, and swiping is off while the current photo is zoomed.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize().testTag("full-album"), beyondViewportPageCount = 1, userScrollEnabled = !zoomed) { page ->
                var scale by remember(page) { mutableFloatStateOf(1f) }
                var offsetX by remember(page) { mutableFloatStateOf(0f) }
                var offsetY by remember(page) { mutableFloatStateOf(0f) }
                var ready by remember(page) { mutableStateOf(false) }
                var failed by remember(page) { mutableStateOf(false) }
                var retry by remember(page) { mutableIntStateOf(0) }
                // After the pager settles on a new page, every other still-composed page snaps
                // back to 1x and centre, so swiping back shows it unzoomed.
                LaunchedEffect(pager.currentPage) { if (page != pager.currentPage) { scale = 1f; offsetX = 0f; offsetY = 0f } }
                // Pinch zooms, and a zoomed photo pans — both through the one gesture owner.
                val state = rememberTransformableState { zoom, pan, _ ->
                    scale = (scale * zoom).coerceIn(1f, 6f)
                    // Scale is kept between 1 and 6, so 4x pinched by 2 becomes 6x. At 1x the
                    // offsets reset to zero, so a fully zoomed-out image can't stay off-centre.
                    offsetX = if (scale <= 1f) 0f else offsetX + pan.x
                    offsetY = if (scale <= 1f) 0f else offsetY + pan.y
                    // Only the visible page writes the shared flag, so a transform on an offscreen
                    // neighbour can't lock or unlock swiping.
                    if (page == pager.currentPage) zoomed = scale > 1f
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Incrementing retry changes this key, which discards the AsyncImage and
                    // creates a new one, so the URL is requested again.
                    key(retry) {
                    AsyncImage(
                        model = urls[page],
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("full-album-" + (if (ready) "ready" else "loading") + "-" + page)
                            .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offsetX; translationY = offsetY }
                            // canPan hands drags to the PAGER at scale 1: one gesture owner
                            // swipes the gallery, another pans a zoomed photo, and neither fights.
                            .transformable(state, canPan = { scale > 1f })
                            // Double-tap toggles 1x↔zoom.
                            .pointerInput(page) { detectTapGestures(onDoubleTap = {
                                scale = if (scale > 1f) 1f else 2.5f
                                offsetX = 0f; offsetY = 0f
                                zoomed = scale > 1f
                            }) },
                        onSuccess = { ready = true; failed = false },
                        onError = { failed = true; ready = false },
                        contentScale = ContentScale.Fit,
                    )
                    }
                    // The spinner shows only until onSuccess or onError has fired for the current
                    // attempt.
                    if (!ready && !failed) CircularProgressIndicator(color = Color.White)
                    // Clearing failed before bumping retry brings the spinner back while the new
                    // attempt loads.
                    if (failed) TextButton(onClick = { failed = false; retry++ }) { Text("Retry") }
                }
            }
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Text("Close") }
            // The counter is 1-based, so page index 0 of 3 reads "1 / 3", and it is hidden for a
            // single image.
            if (urls.size > 1) Text("${pager.currentPage + 1} / ${urls.size}", color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
    }
}
