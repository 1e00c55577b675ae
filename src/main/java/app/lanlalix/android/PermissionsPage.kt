/*
 * Lets the owner edit one person's staff permissions as checkboxes over staffPermissions. It adds
 * a city picker when city content review is chosen, and a revoke box for moderators. chosen starts
 * from the person's permissions filtered to the known list, and city starts from their
 * review_city. Save runs OwnerPermissionsSave inside model.action with those states. It is enabled
 * only while the model isn't busy and permissionsSavable accepts the current revoke, chosen and
 * city values, for example false for city review with a blank city.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The permissions an owner can grant a moderator, in the order the page lists them. */
val staffPermissions = listOf("review_content", "review_city_content", "review_profiles", "manage_reports", "review_city_applications", "view_operations")

internal fun permissionsRevoked(revoke: MutableState<Boolean>): Boolean = revoke.value
internal fun permissionsChosen(chosen: MutableState<List<String>>): List<String> = chosen.value
internal fun permissionsCity(city: MutableState<String>): String = city.value

/**
 * Saving needs at least one permission unless access is revoked, and a city when city content
 * review is chosen.
 */
fun permissionsSavable(revoke: Boolean, chosen: List<String>, city: String): Boolean =
    revoke || (chosen.isNotEmpty() && ("review_city_content" !in chosen || city.isNotBlank()))

/** The owner sets one person's staff role and permissions, or revokes their access. */
@Composable
fun PermissionsPage(model: LanlaLixModel, person: JSONObject, close: () -> Unit) {
    val revoke = rememberSaveable { mutableStateOf(false) }
    // Permissions outside staffPermissions are dropped, so they never show as checked. chosen uses
    // plain remember, so picks are lost on recreation, unlike revoke and city.
    val chosen = remember { mutableStateOf(strings(person, "permissions").filter { it in staffPermissions }) }
    val city = rememberSaveable { mutableStateOf(person.str("review_city")) }
    val picker = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val label = OwnerUsersCopyStaff(context)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("permissions-page"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StudioFieldHeader(person.str("display_name"), "review.role.${person.str("role")}")
        Text(t("staff.multiHint"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        for (permission in staffPermissions) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Revoking disables the boxes but leaves chosen as it is, so unticking revoke
                // brings back the earlier picks.
                Checkbox(
                    permission in chosen.value,
                    { on -> chosen.value = if (on) chosen.value + permission else chosen.value - permission },
                    Modifier.testTag("permission-$permission"),
                    enabled = !revoke.value,
                )
                Column(Modifier.weight(1f)) {
                    Text(label(permission).toString())
                    // Each hint is looked up under the permission name with Hint appended, for
                    // example view_operationsHint.
                    Text(label(permission + "Hint").toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Unticking review_city_content hides this block but does not clear city.
        if ("review_city_content" in chosen.value && !revoke.value) {
            Text(t("staff.cityHint"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            StudioSecondaryButton({ picker.value = true }, Modifier.fillMaxWidth()) {
                Text(if (city.value.isBlank()) t("city.choose") else Cities.name(context, city.value))
            }
        }
        // The revoke box is offered only to moderators, so revoke stays false for anyone else.
        if (person.str("role") == "moderator") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(revoke.value, { revoke.value = it }, Modifier.testTag("permission-revoke"))
                Text(t("review.revoke"))
            }
        }
        StudioPrimaryButton(
            { model.action { OwnerPermissionsSave(model, person, close, revoke, chosen, city)() } },
            Modifier.fillMaxWidth().testTag("permissions-save"),
            !model.busy && permissionsSavable(revoke.value, chosen.value, city.value),
        ) { Text(t("staff.save")) }
    }
    // The first callback stores the picked city's key, and the second clears picker, which removes
    // the selector.
    if (picker.value) CitySelector({ city.value = it.str("key") }, { picker.value = false })
}
