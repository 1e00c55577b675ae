package app.lanlalix.android

import org.json.JSONObject

/** Takes the submission [id] out of review as it stands on the server. */
suspend fun LanlaLixRepository.withdrawSubmission(id: String): JSONObject = withdraw(submission(id))

/**
 * Sends the withdrawn work [id] back to review unchanged: its photos stay on the server, so only
 * its details go, with the version it has now.
 */
suspend fun LanlaLixRepository.resubmitWorkForReview(id: String): JSONObject {
    val draft = importSubmission(submission(id))
    return submitDraft(draft).also { drafts.delete(draft) }
}
