/*
 * Keeps photo drafts under files/drafts, one folder per account named by the SHA-256 hex of its
 * id, each draft a subfolder holding draft.json and copied photo files. activate must come first,
 * because root resolves the active owner and throws without one. Moving drafts between accounts
 * takes two steps: prepareTransfer writes a transfer marker, and the target account's next
 * activate moves the folders. Editing methods change a copy of the given manifest, persist it
 * through saveBlocking under a shared lock, and return the saved copy. A dropped or swapped photo
 * file is deleted only after that save.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DraftStore(private val context: Context) {
    /**
     * Created at construction so the transfer marker and the owner folders have a parent
     * directory.
     */
    private val base = File(context.filesDir, "drafts").apply { mkdirs() }
    var activeAccountId: String? = null
        private set
    /**
     * Hex SHA-256 of the active account id, used as the folder name instead of the raw id; null
     * means no account is active.
     */
    private var owner: String? = null
    /**
     * Lowercase hex of the 32 digest bytes gives a 64-character name, which is the form
     * resumeTransfer checks with its regex.
     */
    private fun ownerKey(id: String) =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The owner is set before resuming because resumeTransfer only acts on a marker whose target
     * equals this owner's hash.
     */
    fun activate(id: String) {
        activeAccountId = id
        owner = ownerKey(id)
        resumeTransfer(checkNotNull(owner))
    }

    /**
     * Uses the active owner as the source, so it throws IllegalStateException when no account is
     * active.
     */
    fun prepareTransfer(targetId: String) = prepareTransferKeys(checkNotNull(owner), ownerKey(targetId))

    fun prepareTransferFrom(sourceId: String, targetId: String) =
        prepareTransferKeys(ownerKey(sourceId), ownerKey(targetId))

    /**
     * Only writes the marker and moves nothing; require throws IllegalArgumentException if any
     * source draft folder already exists under the target, so the later renames cannot collide.
     */
    private fun prepareTransferKeys(source: String, target: String) {
        // Identical source and target would make the move a no-op, so no marker is written.
        if (source == target) return
        val from = File(base, source); val to = File(base, target)
        from.listFiles().orEmpty().filter(File::isDirectory).forEach {
            require(!File(to, it.name).exists())
        }
        // AtomicFile writes to a temporary and swaps it in on finishWrite, so a reader sees a
        // whole marker rather than part of one; failWrite discards the temporary.
        val file = AtomicFile(File(base, "account-transfer.json"))
        val out = file.startWrite()
        try {
            out.write(JSONObject().put("source", source).put("target", target).toString().toByteArray())
            file.finishWrite(out)
        } catch (error: Exception) { file.failWrite(out); throw error }
    }

    /**
     * Without the marker, no later activate moves any drafts.
     */
    fun cancelTransfer() {
        AtomicFile(File(base, "account-transfer.json")).delete()
        transferPending = false
    }

    // Moves the drafts named in a pending transfer marker into the target owner's folder.
    private fun resumeTransfer(target: String) {
        val file = AtomicFile(File(base, "account-transfer.json"))
        // With no marker, transferPending keeps whatever value it had.
        if (!file.baseFile.exists()) return
        try {
            val marker = JSONObject(String(file.readFully()))
            // A marker for another target stays on disk for that account's own activation.
            if (marker.getString("target") != target) return
            val source = marker.getString("source")
            // Both names must be 64 lowercase hex characters, so neither can point outside base.
            require(source.matches(Regex("[a-f0-9]{64}")) && target.matches(Regex("[a-f0-9]{64}")))
            val from = File(base, source); val to = File(base, target)
            to.mkdirs()
            from.listFiles().orEmpty().filter(File::isDirectory).forEach {
                // A name clash or failed rename throws into the catch that sets transferPending.
                // Folders already moved stay in the target and the marker is kept, so a later
                // activate retries only the rest.
                check(!File(to, it.name).exists())
                check(it.renameTo(File(to, it.name)))
            }
            // File.delete removes the source owner directory only if it is now empty.
            from.delete()
            file.delete()
            transferPending = false
        } catch (_: Exception) { transferPending = true }
    }
    /**
     * True after a marker for the current target could not be processed; cleared on success or by
     * cancelTransfer.
     */
    var transferPending = false
        private set
    /**
     * After this, every draft operation fails in root until the next activate.
     */
    fun deactivate() { owner = null; activeAccountId = null }
    /**
     * Every draft path resolves through this getter, so any operation without an owner throws
     * IllegalStateException with this message.
     */
    private val root get() = File(base, owner ?: error("Authentication required")).apply { mkdirs() }

    /**
     * Reads each manifest under manifestLock so it does not read while saveBlocking writes.
     * Missing or unreadable manifests are skipped, empty drafts are hidden, and the newest
     * updated_at comes first, with a missing value counting as 0.
     */
    suspend fun list() = withContext(Dispatchers.IO) {
        root.listFiles().orEmpty().filter(File::isDirectory).mapNotNull { folder ->
            synchronized(manifestLock) {
                runCatching { AtomicFile(File(folder, "draft.json")).openRead().use { JSONObject(String(it.readBytes())) } }.getOrNull()
            }
        }
            .filterNot { emptyPublishingDraft(it) }
            .sortedByDescending { it.optLong("updated_at") }
    }

    /**
     * If any import or the save fails, the whole new draft folder is deleted and the error
     * rethrown.
     */
    suspend fun create(uris: List<Uri>) = withContext(Dispatchers.IO) {
        // The count check runs before any file is touched.
        checkCount(uris.size)
        val id = UUID.randomUUID().toString()
        val folder = File(root, id).apply { mkdirs() }
        try {
            val photos = JSONArray()
            uris.forEachIndexed { index, uri ->
                val fileId = if (index == 0) id else UUID.randomUUID().toString()
                photos.put(importOne(uri, folder, fileId))
            }
            // Caption, spot_id and topics start empty; saveBlocking adds created_at and
            // updated_at.
            saveBlocking(JSONObject().put("id", id).put("caption", "").put("spot_id", "").put("photos", photos).put("topics", JSONArray()))
        } catch (error: Exception) {
            folder.deleteRecursively(); throw error
        }
    }
    /**
     * Accepts 1 to 9 photos; a count of 0 or 10 throws DraftFailure with the upload hint key.
     */
    internal fun checkCount(count: Int) { if (count !in 1..9) throw DraftFailure("album.uploadHint") }

    /**
     * Copies one content URI into folder/id, then adds capture fields read from EXIF. On any
     * failure the partial file is deleted, and the error surfaces as a DraftFailure that keeps its
     * own key if it already was one.
     */
    private fun importOne(uri: Uri, folder: File, id: String = UUID.randomUUID().toString()): JSONObject {
        val target = File(folder, id)
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw DraftFailure("photo.error")
                    target.outputStream().use { output ->
                        var total = 0L
                        val buffer = ByteArray(65536) // copied in 64 KiB chunks, capped at 100 MB
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            total += read
                            // The limit is checked before writing, so the chunk that crosses
                            // 100,000,000 bytes is not written.
                            if (total > 100_000_000) throw DraftFailure("android.import_limit")
                            output.write(buffer, 0, read)
                        }
                        // An empty source is rejected even though the copy itself succeeded.
                        if (total == 0L) throw DraftFailure("photo.error")
                    }
            }
            // id and file start equal; resize later changes file while id stays the same.
            val result = JSONObject().put("id", id).put("file", id).put("bytes", target.length())
            // A parse failure is not fatal, and the photo is kept without capture data.
            val exif = runCatching { ExifInterface(target) }.getOrNull()
            if (exif != null) {
                val capture = JSONObject()
                // Maps app field names to EXIF tag names; only tags that are present are copied,
                // each cut to 160 characters.
                mapOf("cameraMake" to "Make", "cameraModel" to "Model", "lensMake" to "LensMake",
                    "lensModel" to "LensModel", "focalLength35mm" to "FocalLengthIn35mmFilm",
                    "aperture" to "FNumber", "exposureTime" to "ExposureTime",
                    "iso" to "PhotographicSensitivity", "originalDate" to "DateTimeOriginal",
                    "originalOffset" to "OffsetTimeOriginal"
                ).forEach { (camera, attr) -> exif.getAttribute(attr)?.let { capture.put(camera, it.take(160)) } }
                result.put("capture", capture)
                // latLong gives latitude and longitude in that order when GPS tags are present.
                exif.latLong?.let { result.put("latitude", it[0]).put("longitude", it[1]) }
                exif.getAttribute("DateTimeOriginal")?.let { value ->
                    runCatching {
                        // STRICT with uuuu rejects out-of-range fields such as a thirteenth month;
                        // any parse failure leaves date and time unset.
                        val stamp = LocalDateTime.parse(value,
                            DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT))
                        val time = stamp.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
                        // include_time is false only when the formatted time is 00:00, so a
                        // capture at 00:00:59 also counts as having no time.
                        result.put("date", stamp.toLocalDate().toString()).put("time", time)
                            .put("include_time", time != "00:00")
                    }
                }
            }
            return result
        } catch (error: Exception) {
            target.delete(); throw if (error is DraftFailure) error else DraftFailure("photo.error")
        }
    }

    suspend fun save(value: JSONObject) = withContext(Dispatchers.IO) { saveBlocking(value) }
    /**
     * Works on a copy so the caller's object is untouched. created_at keeps its stored value, else
     * falls back to updated_at, else now; a draft with updated_at 500 and no created_at is saved
     * with created_at 500 and a fresh updated_at.
     */
    internal fun saveBlocking(value: JSONObject) = synchronized(manifestLock) {
        val next = JSONObject(value.toString())
            .put("created_at", value.optLong("created_at", value.optLong("updated_at", System.currentTimeMillis())))
            .put("updated_at", System.currentTimeMillis())
        val folder = folder(next).also { it.mkdirs() }
        val file = AtomicFile(File(folder, "draft.json"))
        val output = file.startWrite()
        try { output.write(next.toString().toByteArray()); file.finishWrite(output) }
        catch (error: Exception) { file.failWrite(output); throw error }
        // Returns the saved copy so callers keep the new timestamps.
        next
    }

    /**
     * Ids are 1 to 100 letters, digits or hyphens, so they contain no slash or dot and name a
     * single child of root.
     */
    fun folder(value: JSONObject): File {
        val id = value.getString("id")
        require(id.matches(Regex("[A-Za-z0-9-]{1,100}")))
        return File(root, id)
    }
    /**
     * The file name must be 36 hex or hyphen characters, the length of a UUID string.
     */
    fun photo(draft: JSONObject, photo: JSONObject): File {
        val name = photo.getString("file")
        require(name.matches(Regex("[a-fA-F0-9-]{36}")))
        return File(folder(draft), name)
    }

    suspend fun remove(draft: JSONObject, index: Int) = withContext(Dispatchers.IO) {
        val next = JSONObject(draft.toString()); val photos = next.getJSONArray("photos")
        // checkCount on the length minus one refuses to remove the last photo: a one-photo draft
        // gives 0 and throws DraftFailure.
        checkCount(photos.length() - 1); require(index in 0 until photos.length())
        val old = photos.getJSONObject(index)
        photos.remove(index)
        // The old file is deleted only after the manifest is saved, and a failed delete is
        // ignored.
        saveBlocking(next).also { runCatching { photo(draft, old).delete() } }
    }

    /**
     * The new file is imported before the manifest changes. If the save fails the new file is
     * removed, and the old file is deleted only after a successful save.
     */
    suspend fun replace(draft: JSONObject, index: Int, uri: Uri) = withContext(Dispatchers.IO) {
        val next = JSONObject(draft.toString()); val photos = next.getJSONArray("photos")
        require(index in 0 until photos.length())
        val old = photos.getJSONObject(index)
        val imported = importOne(uri, folder(draft))
        try { photos.put(index, imported); saveBlocking(next) }
        catch (error: Exception) { photo(draft, imported).delete(); throw error }
            .also { runCatching { photo(draft, old).delete() } }
    }

    suspend fun append(draft: JSONObject, uris: List<Uri>) = withContext(Dispatchers.IO) {
        val next = JSONObject(draft.toString()); val photos = next.getJSONArray("photos")
        // The total after adding must stay within 1 to 9, so 7 existing plus 3 new gives 10 and
        // throws before any import.
        checkCount(photos.length() + uris.size); require(uris.isNotEmpty())
        val imported = mutableListOf<JSONObject>()
        try {
            uris.forEach { uri ->
                val item = importOne(uri, folder(draft)); imported += item; photos.put(item)
            }
            saveBlocking(next)
        } catch (error: Exception) {
            // Removes every file imported so far, so the folder holds no photos the manifest does
            // not name.
            imported.forEach { photo(draft, it).delete() }; throw error
        }
    }

    suspend fun move(draft: JSONObject, from: Int, to: Int) = withContext(Dispatchers.IO) {
        val next = JSONObject(draft.toString())
        val items = next.objects("photos").toMutableList()
        require(from in items.indices && to in items.indices)
        // Removing first shifts the others: moving index 0 to 2 in A, B, C gives B, C, A.
        items.add(to, items.removeAt(from))
        next.put("photos", JSONArray().also { a -> items.forEach(a::put) })
        saveBlocking(next)
    }

    /**
     * Resizes each photo over 5,000,000 bytes that is not marked retained. Each step works on the
     * manifest returned by the previous save, so later indexes see earlier changes.
     */
    suspend fun preparePhotos(draft: JSONObject) = withContext(Dispatchers.IO) {
        var current = JSONObject(draft.toString())
        // Resizing keeps the photo count, so indexes taken from the starting list stay valid.
        current.objects("photos").indices.forEach { index ->
            val photo = current.objects("photos")[index]
            if (photo.optLong("bytes") > 5_000_000 && !photo.optBoolean("retained")) {
                try { current = resize(current, index) }
                catch (error: CancellationException) { throw error }
                catch (_: Exception) {
                    // A failed resize is recorded on that photo and saved, and the loop moves on.
                    current.getJSONArray("photos").getJSONObject(index).put("preparation_error", true)
                    current = saveBlocking(current)
                }
            }
        }
        current
    }

    /**
     * PhotoPreparation.resize writes a new UUID-named file next to the old one. The new file is
     * removed if building or saving the manifest fails, and the old one is deleted after a
     * successful save.
     */
    suspend fun resize(draft: JSONObject, index: Int) = withContext(Dispatchers.IO) {
        val next = JSONObject(draft.toString())
        val photos = next.getJSONArray("photos")
        val old = photos.getJSONObject(index)
        val fileId = UUID.randomUUID().toString()
        val target = File(folder(draft), fileId)
        PhotoPreparation.resize(photo(draft, old), target)
        try {
            val replacement = JSONObject(old.toString())
                .put("file", fileId).put("bytes", target.length())
                .put("source_bytes", old.optLong("source_bytes", old.getLong("bytes")))
                .put("retained", false).put("preparation_error", false)
            photos.put(index, replacement)
            saveBlocking(next).also { photo(draft, old).delete() }
        } catch (error: Exception) { target.delete(); throw error }
    }
    suspend fun delete(draft: JSONObject) = withContext(Dispatchers.IO) { folder(draft).deleteRecursively(); Unit }
    /**
     * Removes only the active owner's drafts, then recreates the empty folder.
     */
    suspend fun clear() = withContext(Dispatchers.IO) { root.deleteRecursively(); root.mkdirs(); Unit }

    /**
     * A single lock in the companion, so manifest reads and writes are serialized even across
     * several DraftStore instances.
     */
    companion object { private val manifestLock = Any() }
}
