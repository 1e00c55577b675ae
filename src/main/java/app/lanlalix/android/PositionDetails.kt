/*
 * Defines shared composable lambdas for button labels, icons and a brand badge, so callers can
 * pass ready-made content slots instead of building them inline. Each value is created once and
 * reused; the lambdas hold no state, and each call builds its UI in whatever composition invokes
 * it. The ones with a RowScope receiver fit slots whose content is laid out in a Row, while the
 * plain ones fit icon or badge slots. Every visible text comes from t with a fixed key.
 */
package app.lanlalix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this be passed where a Row-scoped content slot is expected, even
 * though it uses nothing from the scope.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = { Text(t("address.retry")) }

/**
 * Lays out the brand image and a label side by side, 8 dp apart and centred vertically, inside 12
 * dp horizontal and 10 dp vertical padding.
 */
internal val exploreBadgeContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 18 by 25 dp box with ContentScale.Fit keeps the drawable's aspect ratio, so it
        // may leave empty space on one axis rather than stretch.
        Image(
            painter = painterResource(id = R.drawable.brand_icon),
            contentDescription = null,
            modifier = Modifier
                .width(18.dp)
                .height(25.dp),
            contentScale = ContentScale.Fit
        )
        Text(t("map.explore"), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Unlike the navigate icons, this icon has a content description, so accessibility services can
 * announce it.
 */
internal val closeIconContent: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = t("close")) }

internal val recenterIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.CenterFocusStrong, contentDescription = t("map.recenter"))
}

internal val openSpotButtonContent: @Composable RowScope.() -> Unit = { Text(t("map.openSpot")) }

/**
 * Same as navigateButtonWideContent except for the 6 dp gap instead of 8 dp; the icon's null
 * description leaves the Text as the only spoken label.
 */
internal val navigateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.NearMe, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(t("navigate"))
}

/**
 * The text colour is fixed to onSurface rather than taken from the surrounding content colour.
 */
internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text(t("close"), color = MaterialTheme.colorScheme.onSurface) }

internal val navigateButtonWideContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.NearMe, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("navigate"))
}
