/*
 * Keeps editor media text in files/editor-media under its SHA-256 hex name, so a Compose saver
 * stores only the 64-character key in saved state. save writes each distinct content once,
 * refreshes its timestamp and prunes other files older than seven days. restore accepts only
 * well-formed keys and size-limited files, and clear removes the whole folder.
 */
package app.lanlalix.android

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.saveable.Saver
import java.io.File
import java.security.MessageDigest

object EditorMediaState {
    /**
     * Upper bound on stored bytes, checked on both save and restore.
     */
    private const val MAX_BYTES = 7_000_000L

    private fun folder(context: Context): File =
        File(context.filesDir, "editor-media").apply { mkdirs() }

    /** Stores the content under its SHA-256 name and drops other files untouched for a week. */
    fun save(context: Context, encoded: String): String {
        // US-ASCII encoding turns any non-ASCII character into a replacement byte in the stored
        // content.
        val bytes = encoded.toByteArray(Charsets.US_ASCII)
        require(bytes.size <= MAX_BYTES)
        val key = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
        val directory = folder(context)
        val target = File(directory, key)
        // The same content gives the same key, so an existing file is reused rather than
        // rewritten.
        if (!target.exists()) {
            val atomicFile = AtomicFile(target)
            val stream = atomicFile.startWrite()
            try {
                stream.write(bytes)
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                throw error
            }
        }
        // Touching the kept file stops later pruning from treating reused content as stale.
        target.setLastModified(System.currentTimeMillis())
        val now = System.currentTimeMillis()
        directory.listFiles().orEmpty()
            .filter { it.name != key && now - it.lastModified() > 7L * 24 * 60 * 60 * 1_000 }
            .forEach(File::delete)
        return key
    }

    fun restore(context: Context, token: String): String? {
        // Only 64 lowercase hex characters are accepted, so the token cannot name a path outside
        // the folder.
        if (!token.matches(Regex("[a-f0-9]{64}"))) return null
        val file = File(folder(context), token)
        return runCatching {
            if (!file.isFile || file.length() > MAX_BYTES) return null
            AtomicFile(file).openRead().bufferedReader(Charsets.US_ASCII).use { it.readText() }
        }.getOrNull()
    }

    fun clear(context: Context) {
        File(context.filesDir, "editor-media").deleteRecursively()
    }

    /**
     * A failed save yields null, so no key is kept instead of the failure propagating.
     */
    fun saver(context: Context): Saver<String?, String> = Saver(
        save = { value -> value?.let { runCatching { save(context, it) }.getOrNull() } },
        restore = { key -> restore(context, key) },
    )
}
