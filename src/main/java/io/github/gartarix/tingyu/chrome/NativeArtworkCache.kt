/*
 * Installs one Coil image loader for the whole process, for artwork. Crossfade is off, cache
 * headers are ignored, the memory cache gets 12% and the disk cache is 16 MiB under
 * cacheDir/coil-artwork.
 */
package io.github.gartarix.tingyu.chrome

import android.content.Context

import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

internal object NativeArtworkCache {
    private var installed = false

    fun install(context: Context) {
        // Later calls stop here, so the first call's settings stay in force.
        if (installed) return
        installed = true
        // The loader holds the application context, not an activity.
        val app = context.applicationContext
        Coil.setImageLoader(
            ImageLoader.Builder(app)
                .crossfade(false)
                .respectCacheHeaders(false)
                .memoryCache {
                    MemoryCache.Builder(app)
                        .maxSizePercent(0.12)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(app.cacheDir.resolve("coil-artwork"))
                        .maxSizeBytes(16L * 1024L * 1024L)
                        .build()
                }
                .build()
        )
    }
}
