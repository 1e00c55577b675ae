package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Where the spot's subject is: its saved location, else the place it names, else what a place search
 * for "<city> <subject>" finds near the spot.
 */
@Composable
fun SubjectPosition(model: LanlaLixModel, spot: JSONObject, onClose: () -> Unit) {
    val context = LocalContext.current
    val amap = remember { mutableStateOf(useAmap(context)) }
    var retry by remember { mutableIntStateOf(0) }
    var resolution by remember { mutableStateOf<SubjectResolution?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(spot.str("id"), retry) {
        failed = false
        resolution = try {
            resolveSubjectLocation(
                spot,
                { positionLookupDetail(context, it) },
                { subjectPositionSearch(context, Cities.name(context, spot.str("city_key")), spot, amap) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
            null
        }
    }
    FullScreenPanel(spot.str("subject"), onClose, "subject-position") {
        Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val found = resolution?.selected?.let(::listOf) ?: resolution?.candidates.orEmpty()
            when {
                failed -> {
                    StudioNotice(t("places.unavailable"))
                    StudioSecondaryButton({ retry++ }, content = retryButtonContent)
                }
                resolution == null -> StudioLoadingBlock()
                found.isEmpty() -> StudioNotice(t("places.empty"))
                else -> {
                    NativeMap(
                        found,
                        MapIntent("subject-${spot.str("id")}", found[0].optDouble("latitude"), found[0].optDouble("longitude"), 16f),
                        amap.value, true, {}, Modifier.fillMaxWidth().height(260.dp),
                    )
                    found.forEach { place ->
                        Text(place.str("name"), style = MaterialTheme.typography.titleSmall)
                        PositionDescription(place)
                    }
                }
            }
        }
    }
}
