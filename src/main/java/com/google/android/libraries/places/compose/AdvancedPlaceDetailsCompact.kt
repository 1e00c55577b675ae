package com.google.android.libraries.places.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.compose.action.CornerAction
import com.google.android.libraries.places.compose.action.MainAction
import com.google.android.libraries.places.compose.search.MediaSearchResult
import com.google.android.libraries.places.compose.search.SearchMediaOptions
import com.google.android.libraries.places.internal.zzbvk
import com.google.android.libraries.places.internal.zzbwx
import com.google.android.libraries.places.internal.zzmq
import com.google.android.libraries.places.internal.zznh
import com.google.android.libraries.places.internal.zzni
import com.google.android.libraries.places.internal.zzpe
import com.google.android.libraries.places.internal.zzpn
import com.google.android.libraries.places.widget.internal.placedetails.zzcw
import com.google.android.libraries.places.widget.internal.placedetails.zzp
import com.google.android.libraries.places.widget.internal.placedetails.zzr
import java.util.UUID

@Composable
public fun AdvancedPlaceDetailsCompact(
    reference: PlaceReference,
    modifier: Modifier = Modifier,
    orientation: Orientation? = Orientation.VERTICAL,
    content: Set<AdvancedPlaceDetailsCompactContent> = AdvancedPlaceDetailsCompactContent.STANDARD_CONTENT,
    preferTruncation: Boolean = false,
    enableLightbox: Boolean = false,
    searchMediaOptions: SearchMediaOptions? = null,
    onMediaSearchResult: ((MediaSearchResult) -> Unit)? = null,
    mainActions: (Place) -> List<MainAction> = { listOf(MainAction.OpenInMaps()) },
    cornerActions: (Place) -> List<CornerAction> = { emptyList() },
    onPlaceLoaded: ((Place) -> Unit)? = null,
    onPlaceLoadFailed: ((ApiException) -> Unit)? = null,
    slots: PlaceDetailsCompactContentSlots.() -> Unit = {},
) {
    val context = LocalContext.current
    // Survives configuration changes so the view models below stay tied to one session.
    val sessionId = rememberSaveable { UUID.randomUUID().toString() }
    // The key carries the saved session id, so it stays the same across configuration changes and
    // recompositions.
    val sessionViewModel = zzj.zza(zzcw::class.java, "PlacesSessionViewModel_$sessionId")
    val configuration = remember(sessionViewModel, context) {
      val clientBuilder = zzni.zzd(context.applicationContext)
      clientBuilder.zzc(zznh.PLACES_UI_KIT)
      sessionViewModel.zza(
        clientBuilder.zze()!!,
        zzbvk.ADVANCED_PLACE_DETAILS,
        null,
      )
    }

    // Rebuilt only when the configuration or context changes, not on every recomposition.
    val viewModelFactory =
      remember(configuration, context) {
        val entryPoint: zzmq = zzbwx.zza(configuration, zzmq::class.java)
        zzr(context, entryPoint.zzd())
      }

    // The key adds the reference to the session id. Showing a different place gets a separate view
    // model instead of reusing the previous place's state.
    val viewModel =
      zzj.zza(
        zzp::class.java,
        "AdvancedPlaceDetailsCompact_${sessionId}_$reference",
        viewModelFactory,
      )

    // The slots lambda runs against a fresh builder on every recomposition, so slot changes take
    // effect immediately.
    val contentSlots = zzpn().apply(slots)

    zzpe.zza(
      reference,
      viewModel,
      modifier,
      content,
      orientation,
      preferTruncation,
      enableLightbox,
      searchMediaOptions,
      onMediaSearchResult,
      mainActions,
      cornerActions,
      onPlaceLoaded,
      onPlaceLoadFailed,
      contentSlots.zza(),
      contentSlots.zzb(),
    )
}
