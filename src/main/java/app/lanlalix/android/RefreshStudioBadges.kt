/*
 * Polls every 30 seconds without end, refreshing the model's library, badge counts and, for
 * non-member roles, the queue; a failure skips the rest of that cycle.
 */
package app.lanlalix.android

import kotlinx.coroutines.delay

suspend fun refreshStudioBadges(model: LanlaLixModel) {
  while (true) {
    try {
      model.library = model.repo.api.request("/api/my/library?lightweight=true")
      val summary = model.repo.api.request("/api/my/safety-summary")
      // Merges four unread counts from three more requests into the latest-activity response;
      // optInt gives 0 for missing fields.
      model.activity = (
        model.repo.api.request("/api/my/activity?limit=1").put("case_unread", summary.optInt("unread")).put("city_application_unread", summary.optInt("city_application_unread")).put("location_unread", model.repo.api.request("/api/my/location-issues?limit=1").optInt("unread_count")).put("contribution_unread", model.repo.api.request("/api/my/spot-contributions?limit=1").optInt("badge_count"))
      )
      // A null user throws here, but library and activity are already updated by then.
      if (model.user!!.str("role") != "member") model.queue = refreshManagementSummary(model)
    } catch (_: Throwable) {
      // Failures are ignored; the next poll tries again.
    }

    // Poll every 30 seconds.
    delay(30_000)
  }
}
