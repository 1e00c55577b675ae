/*
 * Decides whether a local draft has no user content, so that list can hide it. Remote or submitted
 * drafts always count as non-empty, and a draft without a new_spot object is empty once its
 * photos, caption and topics are empty.
 */
package app.lanlalix.android

import org.json.JSONObject

/** True when neither the draft nor its new spot holds any content. */
fun emptyPublishingDraft(draft: JSONObject): Boolean {
  if (draft.optBoolean("remote") || draft.optBoolean("submitted")) return false
  if (objects(draft, "photos").isNotEmpty()) return false
  val details = listOf(draft.str("caption"))
  if (details.any { it.isNotBlank() } || strings(draft, "topics").isNotEmpty()) return false
  val spot = draft.optJSONObject("new_spot") ?: return true
  return listOf("_created", "_confirmed").none(spot::optBoolean) &&
    listOf(spot.str("name"), spot.str("subject")).all(String::isBlank) &&
    strings(spot, "best_times").isEmpty() &&
    spot.optJSONObject("best_season") == null
}
