/*
 * Draws a tappable badge that shows a count formatted for the current locale, styled by the kind
 * string. "city" gets the ProfileCityGold tint and a medal icon; any other kind gets the cyan tint
 * and a pin on a filled disc. An outer box gives the tap area and one merged spoken description,
 * and an inner capsule holds the icon and number and grows with very large font scales.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat

private val ProfileSpotCyan = Color(0xFF00C0E8)

@Composable
fun ProfileContributionBadge(kind: String, count: Int, onClick: () -> Unit) {
    // Only the exact string "city" picks the city style; every other kind value falls back to the
    // cyan style.
    val city = kind == "city"
    val tint = if (city) ProfileCityGold else ProfileSpotCyan
    val label = t(if (city) "pioneer.title" else "milestone.title")
    // The first configured locale sets the digit grouping, so 12345 shows as "12,345" under an
    // English locale.
    val locale = LocalConfiguration.current.locales[0]
    val formattedCount = NumberFormat.getIntegerInstance(locale).format(count)
    val fontScale = LocalDensity.current.fontScale
    // Grow the capsule only once the user's font scale exceeds 1.5x
    val badgeHeight = 28.dp * maxOf(1f, fontScale / 1.5f)
    // The outer box keeps a touch target of at least 48dp even when the capsule is smaller.
    // Merging descendants makes screen readers announce the badge as one button.
    Box(
        modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp).clip(
            RoundedCornerShape(24.dp)
        )
            .clickable(role = Role.Button, onClick = onClick).semantics(mergeDescendants = true) {
                // This is read as, for example, "label · 1,234", using the same formatted count
                // that is shown on screen.
                contentDescription = "$label · $formattedCount"
            }.testTag("profile-badge-$kind"),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.height(badgeHeight)
                .background(tint.copy(alpha = 0.15f), CircleShape)
                .padding(horizontal = 8.dp)
                .testTag("profile-badge-capsule-$kind"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (city) {
                // The icon has a null description because the merged description on the outer box
                // already covers the badge.
                Icon(
                    Icons.Filled.MilitaryTech,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = tint,
                )
            } else {
                // A 14dp tinted disc holds a smaller dark pin, so the pin stands out against the
                // tint.
                Box(
                    modifier = Modifier.size(14.dp).background(tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color(0xFF0B1117),
                    )
                }
            }
            // Tabular figures keep every digit the same width, so the capsule width does not shift
            // as the count changes.
            Text(
                formattedCount,
                color = tint,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                    lineHeight = 14.sp,
                ),
            )
        }
    }
}
