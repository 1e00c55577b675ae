package com.google.android.libraries.places.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.compose.marker.MarkerIcon
import com.google.android.libraries.places.compose.marker.MarkerText
import com.google.android.libraries.places.internal.zzqz
import com.google.android.libraries.places.internal.zzrb
import com.google.android.libraries.places.internal.zzrm

/** Displays a marker for a place that has been pre-loaded. */
@Composable
public fun PlaceMarker(
  state: PlaceMarkerState,
  modifier: Modifier = Modifier,
  beakPresence: Boolean = true,
) {
  // Only a zzrm state can be drawn. Any other PlaceMarkerState implementation always ends up in
  // the placeholder branch.
  val impl = state as? zzrm
  // zzf() is checked for null here before the non-null assertion in the call below.
  if (impl != null && impl.isLoaded && impl.zzf() != null) {
    zzqz.zze(
      impl.zzf()!!,
      impl.icon,
      impl.text,
      modifier,
      beakPresence,
      null,
      impl.zzs(),
      impl.zzk(),
    )
  } else {
    // Render an invisible placeholder when no data is available.
    Spacer(modifier.size(1.dp).clearAndSetSemantics {})
  }
}

/**
 * Creates and remembers a [PlaceMarkerState] for the provided parameters.
 *
 * Use this to obtain a state that you can reuse across recompositions and plugin into a custom Map
 * Composable.
 */
@Composable
public fun rememberPlaceMarkerState(
  reference: PlaceReference,
  icon: MarkerIcon,
  text: MarkerText? = null,
  onMarkerLoaded: ((Place) -> Unit)? = null,
  onMarkerLoadFailed: ((Place, Exception) -> Unit)? = null,
): PlaceMarkerState {
  // Keyed on reference only. A new reference builds a fresh state, while a changed icon or text
  // reuses the same instance.
  val markerState = remember(reference) {
    zzrm(
      reference,
      icon,
      text,
      zzrb(icon, text, null),
    )
  }
  // These run on every recomposition so the remembered state picks up the latest icon, text and
  // callbacks, not just the values captured when it was created.
  markerState.zzb(icon)
  markerState.zzc(text)
  markerState.zzm(onMarkerLoaded, onMarkerLoadFailed)
  return markerState
}

/** Loads and displays a marker for the provided place reference. */
@Composable
public fun PlaceMarker(
  reference: PlaceReference,
  icon: MarkerIcon,
  modifier: Modifier = Modifier,
  text: MarkerText? = null,
  beakPresence: Boolean = true,
  onClick: ((Place) -> Unit)? = null,
  onMarkerLoaded: ((Place) -> Unit)? = null,
  onMarkerLoadFailed: ((Place, Exception) -> Unit)? = null,
) {
  val state = rememberPlaceMarkerState(
    reference = reference,
    icon = icon,
    text = text,
    onMarkerLoaded = onMarkerLoaded,
    onMarkerLoadFailed = onMarkerLoadFailed,
  )
  // Click handling is attached only once the place has loaded, so earlier taps do nothing.
  val isReady = state.isLoaded && state.place != null
  val markerModifier = if (onClick != null && isReady) {
    // No ripple or other indication is drawn. The lambda reads state.place again at click time and
    // skips the callback if it is null by then.
    modifier.clickable(
      interactionSource = null,
      indication = null,
      role = Role.Button,
      onClick = { state.place?.let { onClick(it) } },
    )
  } else {
    modifier
  }
  PlaceMarker(
    state = state,
    modifier = markerModifier,
    beakPresence = beakPresence,
  )
}
