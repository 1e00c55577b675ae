package app.lanlalix.android

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// SHA-256 fingerprint identifying a concrete original file: the first 16 hex
// characters of the digest of its bytes.
fun originalRevision(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val bytes = input.read(buffer)
            if (bytes < 0) break
            digest.update(buffer, 0, bytes)
        }
    }
    // 16 hex characters keep the first 8 of the digest's 32 bytes.
    return digest.digest().joinToString("") { "%02x".format(it) }.take(16)
}

// Returns a normalized receipt when the server's current draft matches the sent
// draft, its assets and their revisions; null when anything does not match.
fun verifiedUploadReceipt(
    draft: JSONObject,
    assets: List<JSONObject>,
    revisions: List<String>,
    current: JSONObject,
): JSONObject? {
    val draftId = draft.str("id")
    val ownerMatches = current.str("id") == draftId &&
        current.str("spot_id") == draft.str("spot_id") &&
        current.str("approval") in listOf("pending", "approved", "rejected") &&
        // Caption and topics must match too, so the receipt proves what was attached.
        current.str("caption") == draft.str("caption") &&
        current.strings("topics") == draft.strings("topics")
    if (!ownerMatches) return null
    // With no "assets" array, the draft object itself stands as the single asset.
    val serverAssets = current.objects("assets").ifEmpty { listOf(current) }
    // Sent assets, server assets and revisions are paired by index, so all three lengths must
    // agree.
    if (serverAssets.size != assets.size || revisions.size != assets.size) return null
    for (index in assets.indices) {
        val expected = assets[index]
        val received = serverAssets[index]
        // With a single asset, the revision may also come from the top-level
        // "original_revision" field.
        val providerRevision = received.str("revision").ifBlank {
            if (serverAssets.size == 1) current.str("original_revision") else ""
        }
        // The missing-value defaults differ, so a captured_at absent on both sides never counts as
        // a match.
        if (
            received.str("id") != expected.str("id") ||
            received.optLong("captured_at", Long.MIN_VALUE) !=
                expected.optLong("captured_at", Long.MAX_VALUE) ||
            providerRevision.isBlank() ||
            providerRevision != revisions[index]
        ) return null
    }
    // Copy of the current draft with the asset count and ids of the sent assets.
    return JSONObject(current.toString())
        .put("asset_count", assets.size)
        .put("asset_ids", assets.map { it.str("id") }.listJson())
}

// Sends the upload once. On a transient failure, polls the draft status on a
// fixed schedule for a receipt proving the upload landed, and rethrows the
// original failure when none is found.
suspend fun uploadWithReconciliation(
    draft: JSONObject,
    assets: List<JSONObject>,
    revisions: List<String>,
    send: suspend () -> JSONObject,
    lookup: suspend () -> JSONObject,
    pause: suspend (Long) -> Unit = { delay(it) },
): JSONObject {
    val failure = try {
        return send()
    } catch (failure: IOException) {
        failure
    }
    // Plain IOExceptions such as dropped connections count as transient; an ApiFailure does so
    // only for 408 and the listed 5xx statuses.
    val transient = failure !is ApiFailure || failure.status in listOf(408, 500, 502, 503, 504)
    if (!transient) throw failure
    // Poll the draft status instead of resending the multipart body.
    for (waitMs in listOf(0L, 2_000L, 5_000L, 10_000L)) {
        if (waitMs > 0) pause(waitMs)
        try {
            verifiedUploadReceipt(draft, assets, revisions, lookup())?.let { return it }
        } catch (reconciliationFailure: CancellationException) {
            // Cancellation must propagate; the catch-all below would otherwise swallow it and keep
            // polling.
            throw reconciliationFailure
        } catch (_: Exception) {
            // Reconciliation is best effort; keep polling and keep the original upload error.
        }
    }
    throw failure
}
