/*
 * Wraps the map workspace's Compose state holders in small private read and write functions, and
 * builds the workspace's root composable. That composable passes every state holder, the close
 * callback, the context, the starting camera and the city object unchanged to mapWorkspaceContent,
 * which is drawn inside a Surface. Because the holders are snapshot state, a write through any
 * setter recomposes the composables that read that value.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Accessors for the map workspace state holders.
private fun setSelected(selected: MutableState<JSONObject?>, value: JSONObject?) {
    selected.value = value
}

/**
 * Reading .value during composition subscribes the calling composable, so it recomposes whenever
 * setFailed changes the flag.
 */
private fun isFailed(failed: MutableState<Boolean>): Boolean = failed.value

private fun setFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun getRefresh(refresh: MutableIntState): Int = refresh.intValue

/**
 * Stores the given int unchanged, with no increment or clamping; a caller that wants a new value
 * must compute it itself, for example from getRefresh.
 */
private fun setRefresh(refresh: MutableIntState, value: Int) {
    refresh.intValue = value
}

private fun getRecenter(recenter: MutableIntState): Int = recenter.intValue

private fun setRecenter(recenter: MutableIntState, value: Int) {
    recenter.intValue = value
}

private fun getPoints(points: MutableState<List<JSONObject>>): List<JSONObject> = points.value

/**
 * Only assigning a new list counts as a state change; editing a JSONObject already inside the list
 * does not notify readers.
 */
private fun setPoints(points: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    points.value = value
}

private fun getBounds(bounds: MutableState<JSONObject?>): JSONObject? = bounds.value

private fun setBounds(bounds: MutableState<JSONObject?>, value: JSONObject?) {
    bounds.value = value
}

// Hosts the map workspace content inside a full-size surface.
@Composable
private fun mapWorkspaceBody(
    world: Boolean,
    onClose: () -> Unit,
    refresh: MutableIntState,
    points: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    exportWorld: MutableState<Boolean>,
    context: Context,
    initialCamera: MapIntent,
    city: JSONObject,
    selected: MutableState<JSONObject?>,
    recenter: MutableIntState,
    bounds: MutableState<JSONObject?>,
    failed: MutableState<Boolean>,
) {
    // The arguments are positional, and several share a type (refresh and recenter, selected and
    // bounds), so reordering either signature would swap them without a compile error.
    Surface(
        modifier = Modifier.fillMaxSize(),
        content = {
            mapWorkspaceContent(
                world,
                onClose,
                refresh,
                points,
                loading,
                exportWorld,
                context,
                initialCamera,
                city,
                selected,
                recenter,
                bounds,
                failed,
            )
        },
    )
}
