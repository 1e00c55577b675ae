/*
 * Shows the server's advertisement list for admins, with an add button above it. Adding and
 * tapping a row both call open with the "adEdit" destination.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The owner's ads in the order they take turns, each with its status; a row opens its editor. */
@Composable
fun AdvertisementsAdmin(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    // The second line joins the localized order label, the position (0 when missing, per optInt)
    // and a status label whose key is built from the status, e.g. "active" reads
    // ads.status.active; a missing string shows the key itself.
    ServerListPage(
        model,
        "/api/admin/advertisements",
        itemTitle = { it.str("title") },
        secondary = { "${copy(context, "ads.order")} ${it.optInt("position")} · ${copy(context, "ads.status.${it.str("status")}")}" },
        header = {
            Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                StudioTitle("ads.management", "ads.managementHint")
                // Opens the same editor as a row does, but with an empty object in place of a
                // server item.
                StudioPrimaryButton({ open("adEdit", JSONObject()) }, Modifier.fillMaxWidth().testTag("ads-add")) { Text(t("ads.add")) }
            }
        },
        empty = "ads.empty",
    ) { open("adEdit", it) }
}
