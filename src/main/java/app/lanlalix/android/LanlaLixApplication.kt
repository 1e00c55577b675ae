/*
 * Sets up app-wide state at startup. It creates one repository for the app and installs Coil's
 * singleton image loader. That loader fetches images over the repository's HTTP client and caches
 * them in memory and under filesDir.
 */
package app.lanlalix.android

import android.app.Application
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okio.Path.Companion.toOkioPath
import java.io.File

class LanlaLixApplication : Application() {
    /**
     * Assigned only in onCreate, so reading it earlier throws; other code can read it but not
     * replace it.
     */
    lateinit var repository: LanlaLixRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Created before the image loader is installed, so the fetcher's call factory, which reads
        // repository lazily, finds it already set.
        repository = LanlaLixRepository(this)
        SingletonImageLoader.setSafe {
            ImageLoader.Builder(this)
                .components {
                    // Route Coil's network requests through the repository's shared OkHttp client.
                    add(
                        OkHttpNetworkFetcherFactory(callFactory = {
                            repository.api.http
                        }),
                    )
                }
                .memoryCache {
                    // Limits the in-memory image cache to 18% of the memory budget Coil computes
                    // for this context.
                    MemoryCache.Builder().maxSizePercent(this, 0.18).build()
                }
                .diskCache {
                    // 256 MiB is 268,435,456 bytes, and settingsDetailMeasureCaches sums this same
                    // media-cache folder.
                    DiskCache.Builder()
                        .directory(File(filesDir, "media-cache").toOkioPath())
                        .maxSizeBytes(256L * 1024 * 1024)
                        .build()
                }
                .build()
        }
    }
}
