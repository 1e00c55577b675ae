/*
 * Presents full-screen dialogs for choosing a city and for picking a map position, plus a location
 * control that finds the device and resolves it to the nearest city. A device location flows from
 * locate, through nearestCity on the IO dispatcher, into the onLocation callback, and the city's
 * country is saved in the "location" preferences. currentRegion reads that saved country back, and
 * useAmap uses it to choose the map provider that PositionPicker starts with. Background work runs
 * in composition-bound coroutine scopes, so leaving the composition cancels pending lookups.
 */
package app.lanlalix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

@Composable fun CitySelector(onSelect: (JSONObject) -> Unit, onClose: () -> Unit){
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Screens shorter than 500dp get the tighter 12dp list spacing instead of 24dp.
    val compact = configuration.screenHeightDp < 500
    val focusManager = LocalFocusManager.current
    // Only the query survives recreation; the suggestion list is rebuilt by the effect below when
    // it restarts with the restored query.
    var query by rememberSaveable { mutableStateOf("") }
    var cities by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var showsEmpty by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Debounced suggestions while the query is typed
    LaunchedEffect(query) {
        cities = emptyList()
        // Each change to the query restarts the effect and cancels the previous run, so a search
        // only happens after 180ms without further typing; clearing the list first keeps old
        // suggestions from showing for a new query.
        if (query.isNotBlank()) { delay(180); cities = withContext(Dispatchers.Default) { Cities.search(context, query) } }
    }
    // Focus is cleared before the callbacks so the keyboard is dismissed before the dialog closes.
    fun choose(city: JSONObject) { focusManager.clearFocus(); onSelect(city); onClose() }
    // Takes the first match for the query, or reports that nothing was found
    fun find() {
        // The isSearching guard ignores presses while a search is running, and a blank query never
        // searches.
        if (query.isBlank() || isSearching) return
        focusManager.clearFocus()
        scope.launch {
            isSearching = true
            val matches = withContext(Dispatchers.Default) { Cities.search(context, query) }
            isSearching = false
            // An empty result only raises the not-found alert and keeps the dialog open; otherwise
            // the first match is chosen exactly as if its row were tapped.
            if (matches.isEmpty()) showsEmpty = true else choose(matches.first())
        }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    StudioCloseButton(onClose)
                }
                LazyColumn(
                    Modifier.weight(1f).imePadding().testTag("city-selector"),
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 24.dp),
                ) {
                    item { Text(t("city.title"), style = MaterialTheme.typography.headlineSmall) }
                    item { StudioSearchField(query, { query = it }, "city.search", Modifier.fillMaxWidth(), search = { find() }) }
                    item { Text(t("city.hint"), style = MaterialTheme.typography.bodySmall) }
                    // Each suggestion is keyed by its "key" string, so those values must be
                    // present and distinct within one result list for the lazy list to accept
                    // them.
                    items(cities, key = { it.getString("key") }) { city -> TextButton(onClick = { choose(city) }, modifier = Modifier.fillMaxWidth()) { Text(city.str("name").orEmpty()) } }
                    // Disabled while searching or for a blank query, matching the guards inside
                    // find.
                    item { StudioPrimaryButton({ find() }, Modifier.fillMaxWidth(), enabled = !isSearching && query.isNotBlank()) { Text(t("search.action")) } }
                    if(isSearching)item{LinearProgressIndicator()}
                    item { TextButton(onClick={external(context, "https://www.geonames.org/")}) { Text("geonames.org") } }
                }
            }
        }
    }
    // The alert sits outside the dialog content and only resets the flag, leaving the query in
    // place for the user to edit.
    if(showsEmpty) AlertDialog(onDismissRequest={showsEmpty=false},confirmButton={TextButton(onClick={showsEmpty=false}){Text("OK")}},title={Text(t("city.notFound"))})
}

/**
 * Falls back to the first system locale's country when no country was saved; orEmpty turns a null
 * result into an empty string.
 */
fun currentRegion(context: Context): String {
    val preferences = context.getSharedPreferences("location", Context.MODE_PRIVATE)
    return preferences.getString("country", context.resources.configuration.locales[0].country)
        .orEmpty()
}
fun useAmap(context: Context): Boolean {
    val preference = context.getSharedPreferences("location", Context.MODE_PRIVATE)
        .getString("provider", "auto")
    // An explicit "amap" or "google" setting wins; any other value, including the default "auto",
    // selects amap only when the region is exactly "CN".
    return when(preference){"amap"->true; "google"->false; else->currentRegion(context)=="CN"}
}

@Composable fun LocationControl(buttonLabel: String? = null, onLocation: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Initialized once from the saved "enabled" flag; the handlers below keep this state and the
    // preference in step.
    val isEnabled = remember { mutableStateOf(context.getSharedPreferences("location", Context.MODE_PRIVATE).getBoolean("enabled", false)) }
    // Locates the device, resolves the city and remembers its country
    fun request(){
        scope.launchSafely{
            // Gives up silently if no position arrives within 20 seconds or locate returns null,
            // so onLocation is never called in those cases.
            val position = withTimeoutOrNull(20_000){locate(context)} ?: return@launchSafely
            val city = withContext(Dispatchers.IO){nearestCity(context, position)} ?: return@launchSafely
            // Saving the country here is what later lets currentRegion, and through it useAmap,
            // follow the device's detected location.
            context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("country", city.str("country")).apply()
            onLocation(city)
        }
    }
    // Either permission being granted is enough, since locate works with coarse access alone; if
    // both are denied, the control switches itself off and persists that.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted -> if(granted.values.any{it}) request() else { isEnabled.value = false; context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("enabled",false).apply() } }
    // With a label the control is a one-shot button that always turns location on; without one it
    // is a switch that can also turn it off.
    if (buttonLabel != null) StudioSecondaryButton({
        isEnabled.value = true
        context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) request()
        else {
            // Records that the permission prompt has been shown before launching it.
            context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("permission_requested", true).apply()
            launcher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }, Modifier.fillMaxWidth()) { Icon(Icons.Outlined.NearMe, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(t(buttonLabel)) }
    else Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start){
        Text(t("guide.allowLocation"), Modifier.weight(1f)); Switch(isEnabled.value, onCheckedChange={enabled->
            isEnabled.value=enabled
            context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
            if(enabled){
                // Turning the switch off only stores the flag; it does not cancel a lookup already
                // running.
                if(ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED) request()
                else launcher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }
        })
    }
}

// Launches the block and swallows any failure other than cancellation
fun CoroutineScope.launchSafely(block: suspend () -> Unit): Job = launch(EmptyCoroutineContext) {
    // Cancellation is rethrown so cancelling the scope still ends the coroutine normally; every
    // other exception is dropped, so callers get no error signal and must treat a silent finish as
    // failure.
    try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { }
}

/**
 * Suspends until one location fix is available and returns it as a JSON object with only latitude
 * and longitude, or null when permission is missing, no provider is usable, or no fix is found.
 */
suspend fun locate(context: Context): JSONObject? = suspendCancellableCoroutine { continuation ->
    val manager=context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if(ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){continuation.resume(null);return@suspendCancellableCoroutine}
    val hasFine=ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
    // GPS is only tried with fine permission, and a provider whose enabled check throws is treated
    // as disabled.
    val providers=listOf(LocationManager.NETWORK_PROVIDER,LocationManager.GPS_PROVIDER)
        .filter{(it!=LocationManager.GPS_PROVIDER || hasFine)&&runCatching{manager.isProviderEnabled(it)}.getOrDefault(false)}
    if(providers.isEmpty()){continuation.resume(null);return@suspendCancellableCoroutine}
    // One cancellation signal per provider, so cancelling the coroutine or finishing stops every
    // outstanding request.
    val signals=providers.map{CancellationSignal()}
    continuation.invokeOnCancellation{signals.forEach(CancellationSignal::cancel)}
    // The isActive check ensures the continuation is resumed once; the first non-null fix wins and
    // the remaining requests are cancelled.
    fun finish(location: Location?){
        if(continuation.isActive){
            continuation.resume(location?.let{json("latitude" to it.latitude,"longitude" to it.longitude)})
            signals.forEach(CancellationSignal::cancel)
        }
    }
    // For example, with network and GPS both enabled, remaining starts at 2; a null network answer
    // drops it to 1, and then a GPS fix finishes with that fix, while a second null would finish
    // with null. A provider that throws on request counts like a null answer.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
        var remaining=providers.size
        providers.forEachIndexed{index,provider->
            try{manager.getCurrentLocation(provider,signals[index],context.mainExecutor){location->
                if(location!=null)finish(location) else {remaining--; if(remaining==0)finish(null)}
            }}catch(e:Exception){remaining--; if(remaining==0)finish(null)}
        }
    } else finish(providers.mapNotNull{runCatching{manager.getLastKnownLocation(it)}.getOrNull()}
        .mapNotNull{if(SystemClock.elapsedRealtimeNanos()-it.elapsedRealtimeNanos<300_000_000_000)it else null}
        .maxByOrNull(Location::getElapsedRealtimeNanos))
}

/**
 * Lets the user search for a place or tap the map, and hands the point to onSelect only when OK is
 * pressed, then closes.
 */
@Composable fun PositionPicker(initial: JSONObject?, subject: Boolean, onClose: ()->Unit, onSelect:(JSONObject)->Unit){
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    var query by rememberSaveable { mutableStateOf(initial?.str("query").orEmpty()) }
    // The initial point is copied through its JSON text so edits never change the caller's object;
    // without one, a fixed manual point with an empty address is used.
    var chosen by remember { mutableStateOf(initial?.let{JSONObject(it.toString())} ?: json("latitude" to 22.54,"longitude" to 114.06,"source" to "manual","address" to "")) }
    // An initial point counts as confirmed unless its "_confirmed" flag is explicitly false; OK
    // stays disabled until the point is confirmed or changed.
    var touched by remember { mutableStateOf(initial != null && initial.optBoolean("_confirmed", true)) }
    var amap by remember { mutableStateOf(useAmap(context)) }
    var menu by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The camera only moves when this value is replaced, which happens when a search result is
    // picked, not when the map is tapped.
    var camera by remember { mutableStateOf(MapIntent("picker-initial",chosen.optDouble("latitude"),chosen.optDouble("longitude"),15f)) }
    fun search(){
        // Blank queries and overlapping searches are ignored.
        if(query.isBlank()||busy) return
        scope.launchSafely{
            busy=true
            failed=false
            // The lookup uses the currently selected provider and the current point; the finally
            // block clears busy even on cancellation.
            try{ results=PlaceLookup.search(context,query,amap,chosen) }
            catch(e: CancellationException){ throw e }
            catch(e: Exception){ failed=true }
            finally{ busy=false }
        }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)){
        Surface(Modifier.fillMaxSize()){
            Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                Row(Modifier.padding(horizontal = 22.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start){Text(t(if(subject)"spots.subject" else "spot.standingPoint"),Modifier.weight(1f),style=MaterialTheme.typography.titleLarge);StudioCloseButton(onClose)}
                // Switching provider clears the results, since they came from the other provider.
                Row(Modifier.padding(horizontal = 22.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){StudioSearchField(query,{query=it},"search.placeholder",Modifier.weight(1f),search={search()});IconButton(onClick={search()},enabled=!busy&&query.isNotBlank()){Icon(Icons.Outlined.NearMe,null)};Box{TextButton(onClick={menu=true}){Text(t(if(amap)"map.provider.amap" else "map.provider.google"))};DropdownMenu(menu,{menu=false}){listOf(false,true).forEach{provider->DropdownMenuItem(text={Text(t(if(provider)"map.provider.amap" else "map.provider.google"))},onClick={amap=provider;menu=false;results=emptyList()})}}}}
                if(busy)LinearProgressIndicator(Modifier.fillMaxWidth())
                if(failed)Text(t("subject.positionMissing"),Modifier.padding(horizontal = 22.dp),color=MaterialTheme.colorScheme.error)
                // Choosing a result marks it confirmed, hides the list and moves the camera to it
                // at zoom 15.
                if(results.isNotEmpty())LazyColumn(Modifier.heightIn(max=180.dp).padding(horizontal = 22.dp)){items(results){place->TextButton(onClick={chosen=place;touched=true;results=emptyList();camera=MapIntent("picker-result",place.optDouble("latitude"),place.optDouble("longitude"),15f)}){Text(place.str("name").orEmpty())}}}
                // The map is rebuilt when the provider changes
                key(amap){NativeMap(if(subject&&!touched)emptyList()else listOf(pickerMarker(chosen)),camera,amap,true,{},Modifier.weight(1f).fillMaxWidth(),onPick={latitude,longitude->chosen=json("id" to "selected","latitude" to latitude,"longitude" to longitude,"source" to "manual","name" to query,"address" to "");touched=true})}
                Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start){
                    // The label shows six decimals, so a latitude of 1.5 appears as 1.500000; OK
                    // hands the current point to onSelect before closing.
                    Text(t("spot.tapMap"),style=MaterialTheme.typography.bodySmall);Text(String.format("%.6f, %.6f",chosen.optDouble("latitude"),chosen.optDouble("longitude")),style=MaterialTheme.typography.bodySmall);StudioPrimaryButton({onSelect(chosen);onClose()},Modifier.fillMaxWidth(),enabled=touched){Text("OK")}
                }
            }
        }
    }
}

/**
 * Copies the point and forces its id to "selected", the same id that map taps produce, leaving the
 * argument unchanged.
 */
fun pickerMarker(point: JSONObject): JSONObject = JSONObject(point.toString()).put("id", "selected")
