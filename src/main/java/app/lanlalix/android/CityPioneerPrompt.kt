/*
 * Renders a rounded card with a header row, a title and a full-width button. The card holds no
 * state, and its only behaviour is handing the caller's onCreate lambda to StudioPrimaryButton.
 */
package app.lanlalix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CenterFocusWeak
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun CityPioneerPrompt(onCreate: () -> Unit) {
    // The background is applied before the padding, so the rounded surface also fills the 18 dp
    // inset, and the test tag lets UI tests find the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(18.dp)
            .testTag("explore-city-first"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The label's weight of 1 takes all leftover width, which pushes the trailing icon to the
        // row's end edge.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both images have a null content description, so accessibility services treat them as
            // decorative.
            Image(
                painter = painterResource(R.drawable.brand_icon),
                contentDescription = null,
                modifier = Modifier.size(25.dp, 32.dp),
            )
            Text(
                text = t("city.firstEyebrow"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Outlined.CenterFocusWeak,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            t("city.firstTitle"),
            style = MaterialTheme.typography.titleMedium,
        )
        // onCreate is passed through unchanged, and the tag lets tests locate the button apart
        // from the card.
        StudioPrimaryButton(
            onCreate,
            Modifier
                .fillMaxWidth()
                .testTag("explore-create-first"),
        ) {
            Text(t("city.firstCta"))
        }
    }
}
