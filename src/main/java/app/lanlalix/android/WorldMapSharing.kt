/*
 * Renders a world map bitmap from the given city JSON objects once, when the dialog enters
 * composition, and writes it as a PNG into a cache subfolder. It then shows that image with save
 * and share actions. Rendering runs on the Default dispatcher and file writing on IO. Both buttons
 * stay disabled until the cached file exists, because saving copies that file into a user-chosen
 * document and sharing exposes it through a FileProvider URI. Failures in rendering, writing,
 * saving or sharing all set one shared failed flag, which hides the spinner and shows an error
 * message.
 */
package app.lanlalix.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** World map PNG preview with SAF save and FileProvider share. */
@Composable
fun WorldMapExportDialog(cities: List<JSONObject>, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    var failed by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per entry into composition and is cancelled when the dialog
    // leaves. CancellationException is rethrown so that cancellation is not reported as an export
    // failure.
    LaunchedEffect(Unit) {
        try {
            val rendered = withContext(Dispatchers.Default) { WorldMapExporter.render(context, cities) }
            val destination = withContext(Dispatchers.IO) {
                // mkdirs is harmless when the folder already exists. listFiles returns null if the
                // folder could not be created, and the safe calls then skip the cleanup.
                val dir = File(context.cacheDir, "world-exports").apply { mkdirs() }
                // Drop exports older than one day
                dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }?.forEach { it.delete() }
                // The millisecond timestamp gives each export its own file name. PNG is lossless,
                // so the quality argument of 100 has no effect on the output.
                File(dir, "LanlaLix-world-${System.currentTimeMillis()}.png").also {
                    FileOutputStream(it).use { stream -> rendered.compress(Bitmap.CompressFormat.PNG, 100, stream) }
                }
            }
            // Both values are assigned only after the file has been written, so the preview and
            // the enabled buttons appear together.
            bitmap = rendered
            file = destination
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            failed = true
        }
    }

    // Captures the bitmap this effect was keyed on. The old bitmap is recycled when a new one
    // replaces it or when the dialog is disposed.
    DisposableEffect(bitmap) {
        val owned = bitmap
        onDispose { owned?.recycle() }
    }

    // CreateDocument passes a null uri when the user cancels the picker, and then nothing is
    // written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // openOutputStream may return null. checkNotNull turns that case into an
                    // exception, which the catch below reports through failed.
                    checkNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
                        checkNotNull(file).inputStream().use { input -> input.copyTo(output) }
                    }
                }
                // Switches the primary button's label to the saved text.
                saved = true
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                failed = true
            }
        }
    }

    // Turning off the platform width lets the Surface fill the screen. safeDrawingPadding keeps
    // the content clear of the system bars.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(22.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("world.shareTitle"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    StudioCloseButton(onClick = onClose)
                }
                bitmap?.let {
                    Image(it.asImageBitmap(), t("world.shareTitle"), modifier = Modifier.fillMaxWidth().testTag("world-export-image"))
                } ?: run { if (!failed) CircularProgressIndicator() }
                if (failed) Text(t("world.exportFailed"), color = MaterialTheme.colorScheme.error)
                // The suggested document name uses today's ISO date from LocalDate.
                StudioPrimaryButton(
                    onClick = { save.launch("LanlaLix-world-${LocalDate.now()}.png") },
                    modifier = Modifier.fillMaxWidth().testTag("world-export-save"),
                    enabled = file != null,
                ) { Text(t(if (saved) "world.exportSaved" else "world.saveImage")) }
                StudioSecondaryButton(
                    onClick = {
                        try {
                            // The authority must match a FileProvider registered as the package
                            // name plus ".files" whose paths cover the cache subfolder. Otherwise
                            // getUriForFile throws, and the catch sets failed.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", checkNotNull(file))
                            val intent = Intent(Intent.ACTION_SEND).setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Putting the URI in clipData lets the read-permission flag reach the
                            // target app through the chooser, not only EXTRA_STREAM.
                            intent.clipData = ClipData.newUri(context.contentResolver, "LanlaLix world map", uri)
                            context.startActivity(Intent.createChooser(intent, copy(context, "world.shareImage")))
                        } catch (e: Exception) {
                            failed = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("world-export-share"),
                    enabled = file != null,
                ) { Text(t("world.shareImage")) }
            }
        }
    }
}
