/*
 * Packages a server list page load as a suspend function value, so it can be launched with a
 * CoroutineScope. On invoke it forwards its model, path, query, key and the three shared states to
 * serverListPageLoad.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ServerListLoadAction(
    private val model: LanlaLixModel,
    private val path: String,
    private val query: List<Pair<String, Any>>,
    private val key: String,
    private val busy: MutableState<Boolean>,
    private val page: MutableState<JSONObject>,
    private val failed: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * reset is the opposite of failed at call time: false when retrying after a failure, true
     * otherwise.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        serverListPageLoad(
            model = model,
            path = path,
            query = query,
            key = key,
            busy = busy,
            page = page,
            failed = failed,
            reset = !failed.value,
        )
    }
}
