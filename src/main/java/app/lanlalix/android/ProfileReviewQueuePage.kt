package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.PendingActions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Shows the profile moderation queue by handing ServerListPage the endpoint path and per-row
 * renderers. Each row shows the proposed display name, or an empty string when the proposed object
 * or its name is absent, and the same value serves as itemTitle. optBoolean treats a row without
 * has_approved as false, so only a true value selects the existing-profile text and anything else
 * shows the new-user text. When the row id equals model.user's id, a further note appears, chosen
 * by whether that user's role is owner. Tapping the row and onOpen both call open with
 * "reviewProfile" and the whole row object.
 */
@Composable fun ProfileReviewQueuePage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) = ServerListPage(
    model,
    "/api/moderation/profiles",
    itemTitle = { it.optJSONObject("proposed")?.str("display_name") ?: "" },
    leading = { row ->
        Column {
            Row(
                Modifier.fillMaxWidth().clickable { open("reviewProfile", row) }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.PendingActions, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(row.optJSONObject("proposed")?.str("display_name") ?: "", style = MaterialTheme.typography.titleMedium)
                    Text(
                        t(if (row.optBoolean("has_approved")) "profile.review.existing" else "profile.review.newUser"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (row.str("id") == model.user?.str("id")) {
                        Text(
                            t(if (model.user?.str("role") == "owner") "profile.review.ownOwner" else "profile.review.own"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp))
            }
            HorizontalDivider()
        }
    },
    emptyIcon = { Icon(Icons.Outlined.PendingActions, null) },
    empty = "safety.none",
    onOpen = { row ->
        open("reviewProfile", row)
    },
)
