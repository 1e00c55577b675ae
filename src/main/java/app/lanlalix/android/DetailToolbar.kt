/*
 * Lays out a detail screen's header as one row: an optional back button, then a title or an empty
 * spacer that takes the leftover width, then the actions at the end. The title's or spacer's
 * weight is what pushes the actions to the right edge. closeStyle and onBack together pick one of
 * two action branches. With both set, onBack drives a labelled Close button instead of the back
 * arrow; otherwise the same actions appear without a surface.
 */
package app.lanlalix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// DetailToolbar composable: a row with a back button, a title,
// a report/block menu and a share button, which switches to a surface style when closeStyle is set.

@Composable
fun DetailToolbar(
    onBack: (() -> Unit)?,
    shareUrl: String? = null,
    closeStyle: Boolean = false,
    onReport: (() -> Unit)? = null,
    onBlock: (() -> Unit)? = null,
    title: String = "",
) {
    // The context is read here during composition because CompositionLocal values cannot be read
    // inside a click lambda, so the share handlers below capture it instead.
    val ctx = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("detail-toolbar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow needs a callback and no close style, since in close style onBack moves to the
        // Close button. closeStyle = true with onBack = null shows neither arrow nor Close.
        if (onBack != null && !closeStyle) {
            IconButton(
                onBack,
                Modifier
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), CircleShape)
                    .border(0.6f.dp, MaterialTheme.colorScheme.outline, CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
        }
        // A blank title such as "   " counts as absent, so the Spacer takes its place and the
        // actions still sit at the end.
        if (title.isNotBlank()) {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp)
                    .testTag("detail-toolbar-title"),
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // Both conditions are required: closeStyle = true with onBack = null falls to the else
        // branch and shows the actions without the rounded surface.
        if (closeStyle && onBack != null) {
            // Close style: the actions and a close button sit together in a rounded surface.
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
                border = BorderStroke(0.6f.dp, MaterialTheme.colorScheme.outline),
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The menu needs onReport, but onBlock may be null and is passed on as given.
                    if (onReport != null) SafetyActionMenu(onReport, onBlock)
                    if (shareUrl != null) {
                        // Keyed on ctx and shareUrl, the same lambda instance survives
                        // recompositions and is rebuilt only when either key changes.
                        val onShare = remember(ctx, shareUrl) { { share(ctx, shareUrl) } }
                        IconButton(onShare, Modifier.testTag("detail-share")) {
                            Icon(Icons.Default.Share, contentDescription = "Поделиться")
                        }
                    }
                    // This button reuses onBack as its handler. The icon has no content
                    // description because the text label next to it already names the action.
                    TextButton(onClick = onBack) {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Закрыть")
                    }
                }
            }
        } else {
            // Without the close style, the report menu and share button are placed directly in the
            // outer row, in the same order as in the surface.
            if (onReport != null) SafetyActionMenu(onReport, onBlock)
            if (shareUrl != null) {
                val onShare = remember(ctx, shareUrl) { { share(ctx, shareUrl) } }
                IconButton(onShare, Modifier.testTag("detail-share")) {
                    Icon(Icons.Default.Share, contentDescription = "Поделиться")
                }
            }
        }
    }
}
