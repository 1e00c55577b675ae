/*
 * Batches text translation requests per target language and publishes the results in observable
 * Compose maps. request queues each text under its language, blocks repeats for one minute and
 * starts one worker coroutine if none is running. The worker drains the queued sets batch by
 * batch, posts each batch to the translations endpoint and stores the answers keyed
 * "language|text". reset cancels the worker and clears all state.
 */
package app.lanlalix.android

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ContentTranslations(private val api: Api, private val scope: CoroutineScope) {
    /**
     * Keyed "language|text", the same form request builds, so Compose readers update as entries
     * arrive.
     */
    val values = mutableStateMapOf<String, String>()
    val providers = mutableStateMapOf<String, String>()
    private val waiting = mutableMapOf<String, MutableSet<String>>()
    /**
     * Maps each key to the elapsed-time deadline before which it may not be queued again.
     */
    private val attempted = mutableMapOf<String, Long>()
    private var job: Job? = null

    fun request(text: String, language: String) {
        if (text.isBlank() || text.length > 2_000) return
        val key = "$language|$text"
        val now = SystemClock.elapsedRealtime()
        // Skip texts already translated or requested within the last minute.
        if (values.containsKey(key) || (attempted[key] ?: 0L) > now) return
        attempted[key] = now + 60_000
        waiting.getOrPut(language) { linkedSetOf() }.add(text)
        // A running worker picks up the newly queued text in its loop, so no second one starts.
        if (job?.isActive == true) return
        job = scope.launch {
            // Short pause so that requests made together end up in one batch.
            delay(120)
            while (waiting.isNotEmpty()) {
                val target = waiting.keys.first()
                val texts = mutableListOf<String>()
                var characters = 0
                // A batch holds at most 40 texts and 5000 characters.
                for (candidate in waiting.getValue(target)) {
                    // Because request caps texts at 2000 characters, the first candidate always
                    // fits and each pass makes progress. Example: with 3000 characters taken, a
                    // 2500-character text breaks out and waits for the next pass.
                    if (texts.size == 40 || characters + candidate.length > 5_000) break
                    texts += candidate
                    characters += candidate.length
                }
                waiting[target]?.removeAll(texts.toSet())
                if (waiting[target].isNullOrEmpty()) waiting.remove(target)
                try {
                    val response = api.request("/api/translations", "POST", JSONObject()
                        .put("target", target)
                        .put("texts", JSONArray(texts))
                        .put("providers", JSONArray(listOf("google", "microsoft"))))
                    val provider = response.str("provider")
                    // Batches answered by another provider are dropped, and their texts stay
                    // blocked until their deadline passes.
                    if (provider !in listOf("google", "microsoft")) continue
                    val translations = response.optJSONObject("translations") ?: JSONObject()
                    val keys = translations.keys()
                    while (keys.hasNext()) {
                        val source = keys.next()
                        providers["$target|$source"] = provider
                        values["$target|$source"] = translations.getString(source)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) { }
            }
        }
    }

    fun reset() {
        job?.cancel()
        job = null
        waiting.clear()
        attempted.clear()
        values.clear()
        providers.clear()
    }
}
