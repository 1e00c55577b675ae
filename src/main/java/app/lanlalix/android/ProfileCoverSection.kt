/*
 * Renders the cover part of the profile editor from two shared states: the draft JSON in
 * draftState and a freshly picked cover in coverState. The preview box draws the picked Base64
 * bytes if there are any, else the stored coverPath through the API URL, applying the draft's crop
 * and opacity with the display name on top. The picker button is always shown, while the
 * transparency slider, adjust and remove controls appear only when hasCover is true. Every
 * interactive control is disabled while model.busy is set.
 */
package app.lanlalix.android

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlin.math.round
import org.json.JSONObject

// Cover block of the profile editor: preview with the display name, the cover picker,
// the transparency slider and the crop and remove actions.
@Composable
internal fun ColumnScope.ProfileCoverSection(
    model: LanlaLixModel,
    coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    hasCover: Boolean,
    coverState: MutableState<String?>,
    croppingState: MutableState<Boolean>,
    coverPath: String?,
    draftState: MutableState<JSONObject>,
) {
    // The preview is a fixed 155dp tall box, and the testTag lets UI tests find it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(155.dp)
            .background(Color(0xFF0B1117))
            .clip(RoundedCornerShape(14.dp))
            .testTag("profile-editor-cover")
    ) {
        // Without a cover, only the dark background and the name caption are drawn. When the draft
        // has no cover_opacity, the image uses the default of 0.35.
        if (hasCover) {
            // A freshly picked cover is held as Base64 bytes; otherwise the stored cover is loaded by URL.
            RegionImage(
                profileEditorCover(coverState)?.let { Base64.decode(it, Base64.DEFAULT) }
                    ?: model.repo.api.url(coverPath),
                profileEditorValue(draftState).optJSONObject("cover_crop"),
                Modifier
                    .fillMaxSize()
                    .alpha(profileEditorValue(draftState).optDouble("cover_opacity", 0.35).toFloat()),
            )
        }
        // A blank display name falls back to "LanlaLix", so the caption is never empty.
        Text(
            str(profileEditorValue(draftState), "display_name").ifBlank { "LanlaLix" },
            Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    StudioSecondaryButton(
        {
            // ImageOnly limits the system picker to images. The chosen Uri, or null if the picker
            // is cancelled, goes to whatever callback coverPicker was created with.
            coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        Modifier.fillMaxWidth(),
        !model.busy,
    ) { Text(t("profile.coverChange")) }
    // Transparency, adjust and remove only make sense for an existing cover, so they are hidden
    // otherwise.
    if (hasCover) {
        // The slider writes opacity back rounded to two decimals. For example, a slider position
        // of 0.657 gives 1 - 0.657 = 0.343, round(34.3) = 34, stored as 0.34.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(t("cover.transparency"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // The label shows 1 - opacity, formatted as a percent in the first configured
                // locale. For example, the default opacity 0.35 is shown as 65% in English.
                Text(
                    NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0])
                        .format(1.0 - profileEditorValue(draftState).optDouble("cover_opacity", 0.35)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The slider shows transparency, the stored value is opacity.
            Slider(
                value = (1.0 - profileEditorValue(draftState).optDouble("cover_opacity", 0.35)).toFloat(),
                onValueChange = {
                    profileEditorField(draftState, "cover_opacity", round((1f - it) * 100f) / 100.0)
                },
                enabled = !model.busy,
                valueRange = 0f..1f,
            )
            // The end labels match the slider direction, with solid at the left (0) and
            // transparent at the right (1).
            Row(Modifier.fillMaxWidth()) {
                Text(
                    t("cover.solid"),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    t("cover.transparent"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The cover state, cropping flag and stored path are handed to profileEditorCoverClick.
        StudioSecondaryButton(
            { profileEditorCoverClick(model, coverState, croppingState, coverPath) },
            Modifier.fillMaxWidth(),
            !model.busy,
        ) { Text(t("cover.adjust")) }
        // Removing sets remove_cover in the draft, clears any picked cover and deletes cover_crop.
        // No earlier crop is left in the draft afterwards.
        TextButton(
            onClick = {
                profileEditorField(draftState, "remove_cover", true)
                setProfileEditorCover(coverState, null)
                profileEditorValue(draftState).remove("cover_crop")
            },
            enabled = !model.busy,
        ) { Text(t("profile.coverRemove")) }
    }
    // The hint is shown whether or not a cover exists.
    Text(
        t("profile.coverHint"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
