/*
 * Shows a list of JSON points on one of two map engines: AMap in mainland mode, Google Maps
 * otherwise. NativeMap shows AMap only once consent is given, then hands the points to the chosen
 * surface. On every camera stop, that surface groups the points by screen distance and tags each
 * marker with either the point itself or a `_members` bundle. Marker taps come back through
 * NativeMap's select wrapper, which lists the bundle's members in a dialog. Both surfaces pass
 * host lifecycle events to their map view and feed it a platform location source. AMap uses its
 * own converted coordinates, so points go in through aMapPoint and taps come back out through
 * mapWgs.
 */
package app.lanlalix.android

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.MyLocationStyle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONObject
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Uses the AMap GCJ-02 reference coordinate when it lies close to the point itself.
fun googleDisplayPoint(point: JSONObject): LatLng {
    val origin = point.optJSONObject("coordinate_reference")
    // The reference is used only when all conditions hold: it is a valid position, its `crs` is
    // gcj02, its `source` starts with amap, and both axes are within 0.03 degrees of the point.
    // For example, a reference latitude of 31.2304 against a point latitude of 31.2285 differs by
    // 0.0019, so it passes.
    return if (validPosition(origin) &&
        str(origin!!, "crs") == "gcj02" && str(origin, "source").startsWith("amap") &&
        abs(origin.optDouble("latitude") - point.optDouble("latitude")) < 0.03 &&
        abs(origin.optDouble("longitude") - point.optDouble("longitude")) < 0.03
    ) LatLng(origin.getDouble("latitude"), origin.getDouble("longitude"))
    else LatLng(point.getDouble("latitude"), point.getDouble("longitude"))
}

/**
 * Chooses the engine from `mainland` and gives either surface the same points and callbacks, with
 * a wrapped selection handler. In mainland mode nothing map-related is composed until consent is
 * true. Only the Google surface receives useSourceCoordinates.
 */
@Composable
fun NativeMap(
    points: List<JSONObject>,
    intent: MapIntent,
    mainland: Boolean,
    labels: Boolean = false,
    onSelect: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
    onViewport: (JSONObject) -> Unit = {},
    onPick: ((Double, Double) -> Unit)? = null,
    workMarkers: Boolean = false,
    onLoaded: () -> Unit = {},
    showsUserLocation: Boolean = false,
    onPosition: ((Location) -> Unit)? = null,
    onGesture: () -> Unit = {},
    useSourceCoordinates: Boolean = false,
) {
    val context = LocalContext.current
    val consent = rememberAMapConsent()
    // Keyed on mainland and consent, so the prompt is raised again only when one of them changes,
    // and only while MapPrivacy reports that no first choice has been made yet.
    LaunchedEffect(mainland, consent) {
        if (mainland && !consent && MapPrivacy.needsFirstChoice(context)) MapPrivacy.request()
    }
    // Holds the members of a tapped cluster. A non-empty list shows the dialog below, and emptying
    // it closes the dialog.
    val members = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Cluster markers carry a JSON object with `_members`, so this wrapper opens the dialog for
    // those and passes plain points straight to onSelect. It is rebuilt whenever the caller
    // supplies a new onSelect.
    val select: (JSONObject) -> Unit = remember(onSelect) {
        { point ->
            if (point.has("_members")) members.value = point.objects("_members") else onSelect(point)
        }
    }
    if (members.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { members.value = emptyList() },
            confirmButton = { TextButton({ members.value = emptyList() }) { Text(t("action.close")) } },
            title = { Text(t("cluster.title")) },
            text = {
                LazyColumn {
                    members.value.forEach { member ->
                        item {
                            TextButton({
                                members.value = emptyList()
                                onSelect(member)
                            }) {
                                val name = str(member, "name")
                                // A member with a blank name is labelled with the city name looked
                                // up from its `city_key`.
                                Text(name.ifBlank { Cities.name(context, str(member, "city_key")) })
                            }
                        }
                    }
                }
            },
        )
    }
    // Without consent the AMap view is never built, so the privacy setup in AMapSurface only ever
    // runs after consent. This early return also skips the location check below.
    if (mainland && !consent) {
        Column(modifier.background(MaterialTheme.colorScheme.surface).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center) {
            Text(t("privacy.amapDisabled"), style = MaterialTheme.typography.bodySmall)
            if (mainland && !consent) StudioSecondaryButton({ MapPrivacy.request() }, modifier = Modifier.padding(top = 8.dp)) { Text(t("privacy.allow")) }
        }
        return
    }
    // The location layer needs both the caller's request and rememberLocationLayerEnabled. When
    // location is not requested, that helper is never composed, so it registers no observers.
    val fix = if (showsUserLocation) rememberLocationLayerEnabled() else false
    if (mainland) AMapSurface(points, intent, labels, select, modifier, onLoaded, onViewport, onPick, workMarkers, fix, onPosition, onGesture)
    else GoogleMapSurface(points, intent, labels, select, modifier, onLoaded, onViewport, onPick, workMarkers, fix, onPosition, onGesture, useSourceCoordinates)
}

/**
 * True when the `enabled` flag in the `location` preferences is set, counting a missing flag as
 * true, and at least one of coarse or fine location permission is granted. Both are checked again
 * on every resume and every preference change.
 */
@Composable
private fun rememberLocationLayerEnabled(): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val preferences = remember(context) { context.getSharedPreferences("location", Context.MODE_PRIVATE) }
    // Both observers below bump this counter. Its value only serves to trigger recomposition.
    val revision = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycle, preferences) {
        // Permission can be granted while the app is in the background, so returning to the
        // resumed state forces a recheck.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) revision.intValue += 1
        }
        // A change to any key in this preference file bumps the counter, not only a change to
        // `enabled`.
        val preferenceObserver = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision.intValue += 1
        }
        lifecycle.addObserver(lifecycleObserver)
        preferences.registerOnSharedPreferenceChangeListener(preferenceObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceObserver)
        }
    }
    // Reading the state here subscribes this composable to it, so each bump recomposes and re-runs
    // the check below.
    revision.intValue
    return preferences.getBoolean("enabled", true) && listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

/**
 * Wraps a map view in a FrameLayout that it fills. Both the container and the view are clipped to
 * their rectangular outline, so map drawing stays inside the area the caller clips with
 * clipToBounds.
 */
private fun clippedMapContainer(view: View) = FrameLayout(view.context).apply {
    clipChildren = true
    clipToPadding = true
    clipToOutline = true
    outlineProvider = ViewOutlineProvider.BOUNDS
    view.clipToOutline = true
    view.outlineProvider = ViewOutlineProvider.BOUNDS
    addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
}

/**
 * Gives the Google position for a point. With source coordinates on, this is whatever
 * googleDisplayPoint picks, possibly the GCJ-02 reference; otherwise it is the point's own
 * latitude and longitude.
 */
private fun displayPoint(useSourceCoordinates: Boolean, point: JSONObject): LatLng =
    if (useSourceCoordinates) googleDisplayPoint(point)
    else LatLng(point.getDouble("latitude"), point.getDouble("longitude"))

/**
 * One MapView lives for the whole composition, and map-dependent work waits until getMapAsync
 * fills the map state. The main effect reruns when points, labels, intent, theme or the location
 * flag change. Each rerun rebuilds listeners, style and markers, but the camera moves only when
 * the target key changes.
 */
@Composable
fun GoogleMapSurface(points: List<JSONObject>, intent: MapIntent, labels: Boolean, onSelect: (JSONObject) -> Unit, modifier: Modifier, onLoaded: () -> Unit = {}, onViewport: (JSONObject) -> Unit = {}, onPick: ((Double, Double) -> Unit)? = null, workMarkers: Boolean = false, showLocation: Boolean = false, onPosition: ((Location) -> Unit)? = null, onGesture: () -> Unit = {}, useSourceCoordinates: Boolean = false) {
    val context = LocalContext.current; val lifecycle = LocalLifecycleOwner.current.lifecycle; val dark = isSystemInDarkTheme()
    // Created once with onCreate(null) and no saved state. The lifecycle effect below then drives
    // start, resume, pause and stop, and destroys the view when it leaves the composition.
    val view = remember { MapView(context, GoogleMapOptions().mapColorScheme(0)).apply { onCreate(null) } }
    val map = remember { mutableStateOf<GoogleMap?>(null) }
    // currentFix holds the newest location and positionMarker the marker that draws it. latestFix
    // lets render read the newest fix from inside a listener, and cameraKey records which target
    // the camera was last moved for.
    val currentFix = remember { mutableStateOf<Location?>(null) }; val positionMarker = remember { mutableStateOf<Marker?>(null) }; val latestFix = rememberUpdatedState(currentFix.value); val positionIcon = remember { currentPositionIcon(context) }; val cameraKey = remember { mutableStateOf<String?>(null) }
    // Map listeners outlive a single composition, so they call the caller's callbacks through
    // these holders. That way they always reach the latest lambdas without being registered again.
    val currentPositionCallback = rememberUpdatedState(onPosition)
    val currentGesture = rememberUpdatedState(onGesture)
    val currentSelect = rememberUpdatedState(onSelect)
    val currentViewport = rememberUpdatedState(onViewport)
    val currentPick = rememberUpdatedState(onPick)
    DisposableEffect(view, lifecycle) {
        // Setting the map state starts the effects keyed on map.value. onLoaded fires when the map
        // finishes loading.
        view.getMapAsync { googleMap -> map.value = googleMap; googleMap.setOnMapLoadedCallback { onLoaded() } }
        val lifecycleObserver = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_START -> view.onStart(); Lifecycle.Event.ON_RESUME -> view.onResume(); Lifecycle.Event.ON_PAUSE -> view.onPause(); Lifecycle.Event.ON_STOP -> view.onStop(); else -> {} } }
        lifecycle.addObserver(lifecycleObserver)
        // The observer only sees later events, so a view created after the host has already
        // started or resumed is brought up to that state here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
        onDispose { lifecycle.removeObserver(lifecycleObserver); view.onPause(); view.onStop(); view.onDestroy() }
    }
    // Each fix is stored, passed to onPosition and forwarded to whatever listener the map has
    // activated. When the map activates the source, the last fix is replayed at once. The platform
    // source runs only while the host is resumed and is detached on dispose.
    DisposableEffect(map.value, lifecycle, showLocation) { val value = map.value; val source = PlatformMapLocation(context); if (value != null && showLocation) { var receiver: LocationSource.OnLocationChangedListener? = null; source.activate { fix -> currentFix.value = fix; currentPositionCallback.value?.invoke(fix); receiver?.onLocationChanged(fix) }; value.setLocationSource(object : LocationSource { override fun activate(listener: LocationSource.OnLocationChangedListener) { receiver = listener; currentFix.value?.let(listener::onLocationChanged) }; override fun deactivate() { receiver = null } }) }; val lifecycleObserver = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_RESUME -> source.resume(); Lifecycle.Event.ON_PAUSE -> source.pause(); else -> {} } }; lifecycle.addObserver(lifecycleObserver); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) source.resume(); onDispose { lifecycle.removeObserver(lifecycleObserver); source.pause(); value?.setLocationSource(null) } }
    // Keeps the hand-drawn position marker in step with the newest fix. The map's own location
    // layer stays switched off, so this marker is what shows the position.
    LaunchedEffect(map.value, currentFix.value, showLocation) {
        // The old marker is removed first, so there is never more than one, and turning location
        // off leaves none.
        positionMarker.value?.remove(); positionMarker.value = null
        if (!showLocation) return@LaunchedEffect
        // Centred on the fix and drawn at z-index 1000, so it sits above the point markers. Its
        // string tag fails the JSONObject cast in the click handler, so tapping it selects
        // nothing.
        currentFix.value?.let { fix -> positionMarker.value = map.value?.addMarker(MarkerOptions().position(LatLng(fix.latitude, fix.longitude)).anchor(.5f, .5f).zIndex(1000f).title(copy(context, "map.you")).icon(BitmapDescriptorFactory.fromBitmap(positionIcon)))?.apply { tag = "lanlalix-current-location" } }
    }
    // The single-point icon is rebuilt only when workMarkers changes. Cluster icons are built per
    // bucket inside render.
    val icon = remember(workMarkers) { mapMarker(context, work = workMarkers) }
    // Clicks and long clicks both report a pick, and only camera moves caused by a gesture call
    // onGesture. The built-in location button and layer are off because the position marker is
    // drawn by hand.
    LaunchedEffect(map.value, points, labels, intent, dark, showLocation) { val m = map.value ?: return@LaunchedEffect; m.setOnCameraMoveStartedListener { reason -> if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) currentGesture.value() }; m.uiSettings.isMapToolbarEnabled = false; m.uiSettings.isMyLocationButtonEnabled = false; m.isMyLocationEnabled = false; m.setOnCameraIdleListener { val b = m.projection.visibleRegion.latLngBounds; currentViewport.value(json("south" to b.southwest.latitude, "west" to b.southwest.longitude, "north" to b.northeast.latitude, "east" to b.northeast.longitude, "camera_latitude" to m.cameraPosition.target.latitude, "camera_longitude" to m.cameraPosition.target.longitude, "camera_zoom" to m.cameraPosition.zoom.toDouble())) }; m.setOnMapClickListener { point -> currentPick.value?.invoke(point.latitude, point.longitude) }; m.setOnMapLongClickListener { point -> currentPick.value?.invoke(point.latitude, point.longitude) }
        // The style asset depends on theme and labels. For example, dark with labels loads
        // map-dark-detailed.json, and light without labels loads map-light-overview.json.
        m.setMapStyle(MapStyleOptions(context.assets.open("map-${if (dark) "dark" else "light"}-${if (labels) "detailed" else "overview"}.json").bufferedReader().use { it.readText() }))
        // Redraws from scratch, and because clear also drops the position marker, it is re-added
        // from latestFix. In pick mode each point is its own draggable bucket. Otherwise points
        // are grouped using the current projection with a 48 dp threshold, which is 132 px at
        // density 2.75. A one-point bucket is tagged with the point itself, and a larger one with
        // a `_members` object.
        fun render() { m.clear(); positionMarker.value = null; if (showLocation) latestFix.value?.let { fix -> positionMarker.value = m.addMarker(MarkerOptions().position(LatLng(fix.latitude, fix.longitude)).anchor(.5f, .5f).zIndex(1000f).title(copy(context, "map.you")).icon(BitmapDescriptorFactory.fromBitmap(positionIcon)))?.apply { tag = "lanlalix-current-location" } }; val groups = if (currentPick.value != null) points.map { listOf(it) } else screenGroups(points, 48 * context.resources.displayMetrics.density) { m.projection.toScreenLocation(displayPoint(useSourceCoordinates, it)) }; groups.forEach { bucket -> val first = bucket.first(); m.addMarker(MarkerOptions().position(displayPoint(useSourceCoordinates, first)).title(str(first, "name")).draggable(currentPick.value != null).icon(BitmapDescriptorFactory.fromBitmap(if (bucket.size == 1) icon else mapMarker(context, bucket.size, workMarkers))))?.tag = if (bucket.size == 1) first else json("_members" to listJson(bucket)) } }
        // Regrouping on every camera stop keeps clusters matched to the current zoom. The visible
        // bounds and camera target and zoom are reported afterwards.
        m.setOnCameraIdleListener { render(); val b = m.projection.visibleRegion.latLngBounds; currentViewport.value(json("south" to b.southwest.latitude, "west" to b.southwest.longitude, "north" to b.northeast.latitude, "east" to b.northeast.longitude, "camera_latitude" to m.cameraPosition.target.latitude, "camera_longitude" to m.cameraPosition.target.longitude, "camera_zoom" to m.cameraPosition.zoom.toDouble())) }
        // Only the end of a drag reports the dropped position as a pick. render runs once here so
        // markers appear before the first camera stop.
        m.setOnMarkerDragListener(object: GoogleMap.OnMarkerDragListener { override fun onMarkerDragStart(marker: Marker) {}; override fun onMarkerDrag(marker: Marker) {}; override fun onMarkerDragEnd(marker: Marker) { currentPick.value?.invoke(marker.position.latitude, marker.position.longitude) } }); render()
        // Tapping a cluster below zoom 18 zooms in two levels, say from 15 to 17, so it can split
        // apart. At zoom 18 or above, or for a single point, the tag goes to select. Returning
        // true consumes the tap, so the map does not centre on the marker or show its info window.
        m.setOnMarkerClickListener { marker -> (marker.tag as? JSONObject)?.let { if (it.has("_members") && m.cameraPosition.zoom < 18f) m.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, m.cameraPosition.zoom + 2)) else currentSelect.value(it) }; true }
        // With source coordinates on, a lone point's display position is part of the key. The
        // camera then moves again when that position changes, even if intent.key stays the same.
        val targetKey = intent.key + if (useSourceCoordinates) points.singleOrNull()?.let { "|${displayPoint(useSourceCoordinates, it)}" }.orEmpty() else ""
        // newLatLngBounds with padding needs a measured view, so this waits frame by frame until
        // the view has a size. It then fits the frame with 28 dp of padding. Without a frame, a
        // single point within 1e-6 degrees of the intent target is centred at its display
        // position; otherwise the camera centres on the intent coordinates. Storing the key keeps
        // the user's panning when the effect reruns for other reasons.
        if (cameraKey.value != targetKey) { val frame = intent.frame; if (frame != null) { while (view.width == 0 || view.height == 0) withFrameNanos {} ; m.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(LatLng(frame.south, frame.west), LatLng(frame.north, frame.east)), (28 * context.resources.displayMetrics.density).toInt())) } else { val single = points.singleOrNull()?.takeIf { abs(it.optDouble("latitude") - intent.latitude) < 1e-6 && abs(it.optDouble("longitude") - intent.longitude) < 1e-6 }; if (single != null) m.moveCamera(CameraUpdateFactory.newLatLngZoom(displayPoint(useSourceCoordinates, single), intent.zoom)) else m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(intent.latitude, intent.longitude), intent.zoom)) }; cameraKey.value = targetKey }
    }
    AndroidView({ clippedMapContainer(view) }, modifier.clipToBounds())
}
/**
 * Converts a GPS coordinate into AMap's coordinate system. Every point, frame corner and intent
 * target shown on the AMap surface goes through here.
 */
private fun aMapPoint(context: Context, latitude: Double, longitude: Double) = CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(com.amap.api.maps.model.LatLng(latitude, longitude)).convert()

/**
 * The map is read straight from the view, so nothing waits for it. Coordinates enter through
 * aMapPoint and leave through mapWgs, so callers always get GPS values.
 */
@Composable
fun AMapSurface(points: List<JSONObject>, intent: MapIntent, labels: Boolean, onSelect: (JSONObject) -> Unit, modifier: Modifier, onLoaded: () -> Unit = {}, onViewport: (JSONObject) -> Unit = {}, onPick: ((Double, Double) -> Unit)? = null, workMarkers: Boolean = false, showLocation: Boolean = false, onPosition: ((Location) -> Unit)? = null, onGesture: () -> Unit = {}) {
    val context = LocalContext.current; val lifecycle = LocalLifecycleOwner.current.lifecycle; val dark = isSystemInDarkTheme()
    // The privacy calls run before the TextureMapView is built, and only once, because the whole
    // block is remembered.
    val view = remember { MapsInitializer.updatePrivacyShow(context, true, true); MapsInitializer.updatePrivacyAgree(context, true); MapsInitializer.setProtocol(2); TextureMapView(context).apply { onCreate(null) } }
    val cameraKey = remember { mutableStateOf<String?>(null) }
    val currentPositionCallback = rememberUpdatedState(onPosition)
    val currentGesture = rememberUpdatedState(onGesture)
    val currentSelect = rememberUpdatedState(onSelect)
    val currentViewport = rememberUpdatedState(onViewport)
    val currentPick = rememberUpdatedState(onPick)
    // Only resume and pause are forwarded; this view never receives start or stop. It is destroyed
    // when it leaves the composition.
    DisposableEffect(view, lifecycle) { val lifecycleObserver = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_RESUME -> view.onResume(); Lifecycle.Event.ON_PAUSE -> view.onPause(); else -> {} } }; lifecycle.addObserver(lifecycleObserver); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume(); onDispose { lifecycle.removeObserver(lifecycleObserver); view.onPause(); view.onDestroy() } }
    // onPosition gets the raw fix, while the map gets a copy whose coordinates are converted by
    // aMapPoint, so the dot lines up with the converted markers. lastFix is replayed when the map
    // activates the source.
    DisposableEffect(view, lifecycle, showLocation) { val map = view.map; val source = PlatformMapLocation(context); if (showLocation) { var receiver: com.amap.api.maps.LocationSource.OnLocationChangedListener? = null; var lastFix: Location? = null; source.activate { raw -> currentPositionCallback.value?.invoke(raw); val converted = aMapPoint(context, raw.latitude, raw.longitude); val fix = Location(raw).apply { latitude = converted.latitude; longitude = converted.longitude }; lastFix = fix; receiver?.onLocationChanged(fix) }; map.setLocationSource(object: com.amap.api.maps.LocationSource { override fun activate(listener: com.amap.api.maps.LocationSource.OnLocationChangedListener) { receiver = listener; lastFix?.let(listener::onLocationChanged) }; override fun deactivate() { receiver = null } }) }; val lifecycleObserver = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_RESUME -> source.resume(); Lifecycle.Event.ON_PAUSE -> source.pause(); else -> {} } }; lifecycle.addObserver(lifecycleObserver); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) source.resume(); onDispose { lifecycle.removeObserver(lifecycleObserver); source.pause(); map.setLocationSource(null) } }
    // The map is not a key here because view.map is read directly.
    LaunchedEffect(points, intent, labels, dark, showLocation) {
        val map = view.map
        // Every move event reports a gesture, so onGesture can fire many times during one drag.
        map.setOnMapTouchListener { event -> if (event.actionMasked == MotionEvent.ACTION_MOVE) currentGesture.value() }
        map.uiSettings.isMyLocationButtonEnabled = false
        // Transparent fill and stroke hide the accuracy circle, leaving only the icon centred on
        // the fix.
        map.myLocationStyle = MyLocationStyle()
            .radiusFillColor(android.graphics.Color.TRANSPARENT)
            .strokeColor(android.graphics.Color.TRANSPARENT)
            .myLocationIcon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(currentPositionIcon(context)))
            .anchor(.5f, .5f)
            .myLocationType(6)
        // Here the map's own layer draws the position, fed by the converted fixes from the source
        // above.
        map.isMyLocationEnabled = showLocation
        // Tapped coordinates are in AMap's system, so mapWgs turns them back into GPS values
        // before onPick.
        map.setOnMapClickListener { point -> val wgs = mapWgs(context, point.latitude, point.longitude); currentPick.value?.invoke(wgs.first, wgs.second) }; map.setOnMapLongClickListener { point -> val wgs = mapWgs(context, point.latitude, point.longitude); currentPick.value?.invoke(wgs.first, wgs.second) }; map.setOnCameraChangeListener(object: com.amap.api.maps.AMap.OnCameraChangeListener { override fun onCameraChange(position: com.amap.api.maps.model.CameraPosition?) {}; override fun onCameraChangeFinish(position: com.amap.api.maps.model.CameraPosition?) { val region = map.projection.visibleRegion.latLngBounds; currentViewport.value(json("south" to region.southwest.latitude, "west" to region.southwest.longitude, "north" to region.northeast.latitude, "east" to region.northeast.longitude, "camera_latitude" to map.cameraPosition.target.latitude, "camera_longitude" to map.cameraPosition.target.longitude, "camera_zoom" to map.cameraPosition.zoom.toDouble())) } })
        map.setOnMapLoadedListener { onLoaded() }
        map.uiSettings.isZoomControlsEnabled = false; map.showMapText(labels); map.mapType = if (dark) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
        // clear(true) removes markers but keeps the location overlay. Grouping works as on the
        // Google surface, except positions go through aMapPoint and single points also get their
        // icon from mapMarker with a count of 1.
        fun render() { map.clear(true); val groups = if (currentPick.value != null) points.map { listOf(it) } else screenGroups(points, 48 * context.resources.displayMetrics.density) { aMapPoint(context, it.getDouble("latitude"), it.getDouble("longitude")).let(map.projection::toScreenLocation) }; groups.forEach { bucket -> val first = bucket.first(); map.addMarker(com.amap.api.maps.model.MarkerOptions().position(aMapPoint(context, first.getDouble("latitude"), first.getDouble("longitude"))).title(str(first, "name")).draggable(currentPick.value != null).icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(mapMarker(context, bucket.size, workMarkers))))?.`object` = if (bucket.size == 1) first else json("_members" to listJson(bucket)) } }
        // This is the listener that stays in effect: each camera stop regroups the markers and
        // then reports the viewport.
        map.setOnCameraChangeListener(object: com.amap.api.maps.AMap.OnCameraChangeListener { override fun onCameraChange(position: com.amap.api.maps.model.CameraPosition?) {}; override fun onCameraChangeFinish(position: com.amap.api.maps.model.CameraPosition?) { render(); val region = map.projection.visibleRegion.latLngBounds; currentViewport.value(json("south" to region.southwest.latitude, "west" to region.southwest.longitude, "north" to region.northeast.latitude, "east" to region.northeast.longitude, "camera_latitude" to map.cameraPosition.target.latitude, "camera_longitude" to map.cameraPosition.target.longitude, "camera_zoom" to map.cameraPosition.zoom.toDouble())) } })
        // The end of a drag converts the marker position back to GPS before the pick callback.
        // render runs once up front.
        map.setOnMarkerDragListener(object: com.amap.api.maps.AMap.OnMarkerDragListener { override fun onMarkerDragStart(marker: com.amap.api.maps.model.Marker) {}; override fun onMarkerDrag(marker: com.amap.api.maps.model.Marker) {}; override fun onMarkerDragEnd(marker: com.amap.api.maps.model.Marker) { val wgs = mapWgs(context, marker.position.latitude, marker.position.longitude); currentPick.value?.invoke(wgs.first, wgs.second) } }); render()
        // Same cluster rule as on the Google surface: below zoom 18 a cluster tap zooms in two
        // levels; otherwise the tag goes to select.
        map.setOnMarkerClickListener { marker -> (marker.`object` as? JSONObject)?.let { if (it.has("_members") && map.cameraPosition.zoom < 18f) map.animateCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(marker.position, map.cameraPosition.zoom + 2)) else currentSelect.value(it) }; true }
        // The key is just intent.key. Frame corners are converted and built into bounds once the
        // view has a size; otherwise the camera centres on the converted intent target.
        if (cameraKey.value != intent.key) { val frame = intent.frame; if (frame != null) { while (view.width == 0 || view.height == 0) withFrameNanos {} ; map.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngBounds(com.amap.api.maps.model.LatLngBounds.builder().include(aMapPoint(context, frame.south, frame.west)).include(aMapPoint(context, frame.north, frame.east)).build(), (28 * context.resources.displayMetrics.density).toInt())) } else map.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(aMapPoint(context, intent.latitude, intent.longitude), intent.zoom)); cameraKey.value = intent.key }
    }
    AndroidView({ clippedMapContainer(view) }, modifier.clipToBounds())
}

/**
 * Inverts aMapPoint step by step: each pass converts the current guess and moves it back by how
 * far the result landed from the input. If a guess converts 0.002 degrees north of the input
 * latitude, the next guess moves 0.002 further south. Twenty passes always run, and the result is
 * clamped to valid latitude and longitude ranges.
 */
fun mapWgs(context: Context, latitude: Double, longitude: Double): Pair<Double, Double> { var la = latitude; var lo = longitude; repeat(20) { val converted = CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(com.amap.api.maps.model.LatLng(la, lo)).convert(); la -= converted.latitude - latitude; lo -= converted.longitude - longitude }; return la.coerceIn(-90.0, 90.0) to lo.coerceIn(-180.0, 180.0) }

/**
 * Decodes the drawable without density scaling, then scales it to 22 dp tall with its aspect ratio
 * kept. At density 3 the height is 66 px, and a 100 by 80 source becomes 82 px wide. Both sides
 * are at least 1 px, since createScaledBitmap rejects a zero size.
 */
fun currentPositionIcon(context: Context): Bitmap {
    val source = BitmapFactory.decodeResource(context.resources, R.drawable.brand_aperture, BitmapFactory.Options().apply { inScaled = false })
    val height = (22f * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    val width = (height.toFloat() * source.width / source.height).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(source, width, height, true)
}
