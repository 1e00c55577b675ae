/*
 * Shows a horizontally paged strip of advertisement cards built from JSON objects and advances it
 * on a timer. Advertisements remembers one pager state and starts a coroutine, keyed on the ads'
 * ids, that runs rotateAdvertisements only while the lifecycle is RESUMED. Cards pass taps to the
 * open callback, and a row of dots lets the user jump to a page. The timer and the dots both move
 * the same pager state.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Advances the advertisement pager periodically while it is running.
private suspend fun rotateAdvertisements(
  context: Context,
  pager: PagerState,
  ads: List<JSONObject>,
) {
  // Guards against an empty list, for which the modulo below would divide by zero.
  if (ads.size < 1) return

  // The loop has no exit of its own and ends only when its coroutine is cancelled, by leaving
  // RESUMED or by a change of the effect key.
  while (true) {
    // Each page stays 10 seconds before advancing, and delay is where cancellation takes effect.
    delay(10_000)
    // Wraps from the last page to the first: with 3 ads, page 2 moves to (2 + 1) % 3 = 0.
    pager.animateScrollToPage((pager.currentPage + 1) % ads.size)
  }
}

// Advertisement strip: a pager of ad cards that rotates while resumed, and a row of page
// buttons below it when there are several ads.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Advertisements(
  model: LanlaLixModel,
  open: (String, JSONObject) -> Unit,
  ads: List<JSONObject>,
) {
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Returning here skips the pager state and the effect, so an empty list draws nothing and starts
  // no rotation.
  if (ads.isEmpty()) return

  val pager = rememberPagerState(pageCount = { ads.size })
  // The effect restarts only when the sequence of ad ids changes, not on every recomposition with
  // the same ids.
  val adsRestartKey = ads.map { it.str("id") }
  LaunchedEffect(adsRestartKey) {
    // The block starts each time the lifecycle reaches RESUMED and is cancelled when it drops
    // below it, so a paused screen never rotates and each resume begins a fresh 10-second wait.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      rotateAdvertisements(context, pager, ads)
    }
  }

  Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
    HorizontalPager(
      state = pager,
      modifier = Modifier.fillMaxWidth().height(106.dp).testTag("detail-advertisement"),
    ) { page ->
      val ad = ads[page]
      // The whole card is the tap target, and it hands the literal tag "advertisement" plus this
      // page's object to open.
      Surface(
        modifier = Modifier.fillMaxSize().clickable { open("advertisement", ad) },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
      ) {
        Row(
          modifier = Modifier.padding(12.dp),
          horizontalArrangement = Arrangement.spacedBy(14.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The image slot is left out when image_url is blank, so the weighted text column takes
          // the freed width.
          if (ad.str("image_url").isNotBlank()) {
            AsyncImage(
              model = model.repo.api.url(ad.str("image_url")),
              contentDescription = null,
              modifier = Modifier.width(98.dp).height(78.dp).clip(RoundedCornerShape(8.dp)),
              contentScale = ContentScale.Fit,
            )
          }
          Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
              t("ads.label"),
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
              ad.str("title"),
              style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
            if (ad.str("subtitle").isNotBlank()) {
              Text(
                ad.str("subtitle"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
            }
            // Only the host part of website_url is shown. When no host can be parsed, for example
            // from a blank or relative value, an empty line is drawn.
            Text(
              Uri.parse(ad.str("website_url")).host.orEmpty(),
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.primary,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
          Icon(
            Icons.Outlined.OpenInFull,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
    // Dots appear only for two or more ads.
    if (ads.size > 1) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
      ) {
        ads.forEachIndexed { index, _ ->
          TextButton(
            onClick = {
              scope.launch {
                // Runs in the composition's scope, separate from the rotation loop, which keeps
                // its own timing and advances from whatever page is current.
                pager.animateScrollToPage(index)
              }
            },
            modifier = Modifier.size(32.dp),
            contentPadding = PaddingValues(0.dp),
          ) {
            // The current page's dot is 7dp in the primary color and the others are 6dp at 32%
            // alpha, each inside a 32dp button. Reading currentPage here redraws the dots as pages
            // change.
            Box(
              Modifier.size(if (pager.currentPage == index) 7.dp else 6.dp)
                .clip(CircleShape)
                .background(
                  if (pager.currentPage == index) MaterialTheme.colorScheme.primary
                  else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.32f),
                )
            )
          }
        }
      }
    }
  }
}
