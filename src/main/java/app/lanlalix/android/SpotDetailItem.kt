/*
 * Renders one item of a spot's detail list from a JSON spot held in a MutableState. Every read
 * goes through spotOf, so once a callback replaces the value, recomposition shows the new
 * data in every section. User actions go back out through setSpot, setSubjectSelected, openCreatorProfile
 * and spotMapActions, which receive the same state holders this item reads. The own flag decides whether
 * the edit button appears and is also passed on to the location section.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

// One lazy-list item of the spot detail view: the author line,
// the social actions and creator row, the topics, the subject and the location section.
@Composable
internal fun LazyItemScope.SpotDetailItem(
  cover: JSONObject?,
  topics: List<String>,
  own: Boolean,
  open: (String, JSONObject) -> Unit,
  model: LanlaLixModel,
  spot: MutableState<JSONObject>,
  context: Context,
  subject: MutableState<Boolean>,
  map: MutableState<Boolean>,
) {
  // Sections are spaced 26dp apart, and most of them are left out entirely when their data is
  // missing, so the spacing closes up.
  Column(
    modifier = Modifier.padding(horizontal = 22.dp),
    verticalArrangement = Arrangement.spacedBy(26.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The author row appears only when cover is non-null and its author string is not blank.
    cover?.str("author")?.takeIf { it.isNotBlank() }?.let { author ->
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.CameraAlt, null, modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(author, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The social actions get a snapshot of the current spot and hand back an updated JSONObject,
      // which replaces the state value and drives recomposition of the whole item.
      SpotSocialActions(model, spotOf(spot)) { setSpot(spot, it) }
      // weight(1f) gives the creator area the width left over after the social actions, and End
      // arrangement pushes the avatar and name to the right. Tapping anywhere in this area calls
      // openCreatorProfile.
      Row(
        modifier = Modifier.weight(1f).clickable { openCreatorProfile(open, spot) },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The avatar URL is built by placing whatever model.repo.segment returns for created_by
        // between "/api/public/users/" and "/avatar", then passing that path to api.url.
        val creator = model.repo.api.url("/api/public/users/" + model.repo.segment(spotOf(spot).str("created_by")) + "/avatar")
        AsyncImage(creator, null, contentScale = ContentScale.Crop, modifier = Modifier.size(34.dp).clip(CircleShape))
        // The name takes the width left beside the 34dp avatar and wraps to at most two lines,
        // ending in an ellipsis if it is longer.
        Text(
          spotOf(spot).str("creator_name"),
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.bodySmall,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }

    HorizontalDivider()

    // An empty topic list skips the whole section. Each topic is looked up as "topic." plus its
    // key, so ["sunset", "city"] becomes copy("topic.sunset") · copy("topic.city").
    if (topics.isNotEmpty()) {
      StudioSection("spot.topicTitle") {
        Text(
          topics.joinToString(" · ") { copy(context, "topic.$it") },
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }

    // BestTimeSummary is always called; what it shows depends only on the spot it receives.
    BestTimeSummary(spotOf(spot))

    // The subject block appears only when subject is not blank, and its test tag lets UI tests
    // find it.
    if (spotOf(spot).str("subject").isNotBlank()) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("spot-subject")) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Outlined.CenterFocusStrong, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
          Text(
            t("spots.subject"),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // The 44dp minimum height keeps the row easy to tap. A tap only sets subject to true;
        // nothing here sets it back to false.
        Row(
          modifier = Modifier.fillMaxWidth().heightIn(min = LanlaLixTheme.Layout.TouchTarget).clickable { setSubjectSelected(subject, true) },
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          AuthoredText(
            spotOf(spot).str("subject"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
          )
          // Only the map icon has a content description; the arrow icon is decorative.
          Icon(Icons.Outlined.Map, t("map.explore"), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
          Icon(Icons.Outlined.NorthEast, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    }

    // The location section is always shown and gets own, open and the map state so it can act on
    // its own.
    StudioSection("detail.location") {
      spotMapActions(own, open, context, spot, map)
    }

    if (own) {
      // The edit button is drawn only when own is true and opens the spotEdit route with the spot's
      // current value.
      StudioSecondaryButton({ open("spotEdit", spot.value) }, modifier = Modifier.fillMaxWidth()) {
        Text(t("spots.edit.action"))
      }
    }
  }
}
