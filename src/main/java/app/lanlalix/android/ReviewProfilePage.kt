/*
 * Shows one pending profile change, its proposed fields, and the staff decision on it, which runs
 * inside model.action through ReviewProfileSave or ReviewProfileDiscard. canDecideProfile picks
 * the mode. When the change belongs to someone else, or the user's role is "owner", the page
 * offers a reason field with approve and reject. Otherwise it shows a notice and a discard button
 * only. The item sits in remembered state and the reason in saveable state, and both reach the
 * actions as MutableStates.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun reviewProfileValue(value: MutableState<JSONObject>): JSONObject = value.value
/**
 * The reason is trimmed when read, so "  spam " is taken as "spam". The reject button separately
 * needs the raw text to be non-blank.
 */
internal fun reviewProfileReason(reason: MutableState<String>): String = reason.value.trim()

/** Staff review others' profile changes; only the owner may decide on their own. */
fun canDecideProfile(user: JSONObject?, row: JSONObject): Boolean = row.str("id") != user.str("id") || user.str("role") == "owner"

/**
 * One pending profile change: the proposed fields, then approve, or reject with a reason. On
 * one's own change a moderator may only discard it.
 */
@Composable
fun ReviewProfilePage(model: LanlaLixModel, item: JSONObject, close: () -> Unit) {
    val value = remember { mutableStateOf(item) }
    val reason = rememberSaveable { mutableStateOf("") }
    // A missing "proposed" object falls back to an empty one, which leaves only the header, with a
    // blank name and no field rows.
    val proposed = item.optJSONObject("proposed") ?: JSONObject()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("review-profile"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StudioFieldHeader(proposed.str("display_name"), if (item.optBoolean("has_approved")) "profile.review.existing" else "profile.review.newUser")
        // Keys beginning with "has_" are left out, and so is display_name, which already heads the
        // page.
        for (field in proposed.keys().asSequence().filterNot { it.startsWith("has_") || it == "display_name" }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(field, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(proposed.str(field).ifBlank { t("profile.review.notProvided") })
            }
        }
        if (!canDecideProfile(model.user, item)) {
            StudioNotice(t("profile.review.noSelfReview"))
            StudioSecondaryButton({ model.action { ReviewProfileDiscard(model, close, value)() } }, Modifier.fillMaxWidth(), !model.busy) { Text(t("profile.review.discard")) }
            // Ends the column here, so the reason field and the approve and reject buttons are not
            // drawn.
            return@Column
        }
        // Only an owner reaches this line with their own change. They keep the buttons and also
        // see a notice.
        if (item.str("id") == model.user.str("id")) StudioNotice(t("profile.review.ownerSelfReview"))
        StudioField(reason.value, { reason.value = it.take(500) }, "review.reason", hint = "profile.review.rejectHint", lines = 3)
        StudioPrimaryButton({ model.action { ReviewProfileSave(model, item.str("id"), true, close, value, reason)() } }, Modifier.fillMaxWidth(), !model.busy) {
            Text(t("profile.review.approve"))
        }
        // Reject stays disabled until a non-blank reason is typed; approve needs none.
        StudioSecondaryButton({ model.action { ReviewProfileSave(model, item.str("id"), false, close, value, reason)() } }, Modifier.fillMaxWidth(), !model.busy && reason.value.isNotBlank()) {
            Text(t("profile.review.reject"))
        }
    }
}
