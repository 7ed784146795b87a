/*
 * Keeps decoded covers per song key in a snapshot map that of reads, so Compose readers recompose
 * when a cover lands. prime queues decodes on one background thread and posts the results back to
 * the main looper, while seed stores a bitmap the caller already has. inflight holds the latest
 * url requested for each key. It is used both to skip duplicate work and to throw away stale
 * results. release stops the decode thread.
 */
package io.github.gartarix.tingyu.minimal.cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import io.github.gartarix.tingyu.playback.NativeArtworkRepository
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 封面栈的 Compose 图片缓存。在单条后台线程解码封面，切回 main 写进 Compose 状态。
 * 远端（http/https/data:image base64）走 [NativeArtworkRepository]；
 * content:///file:// 本地图自解码；其它 scheme 跳过。
 */
class CoverStackArtwork(context: Context) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * One daemon thread: decodes run one at a time in queue order, and the thread does not keep
     * the process alive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "minimal-cover-artwork").apply { isDaemon = true }
    }

    // 已解码的封面，按 songKey 存放，读取处随 snapshot 状态重组。
    private val loaded: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf<String, ImageBitmap>()
    // 记住已发起的 songKey→url，避免同一封面每次 prime 都重新解码排队。
    private val inflight = HashMap<String, String>()
    private var shutdown = false

    fun of(songKey: String): ImageBitmap? =
        songKey.takeIf { it.isNotEmpty() }?.let { loaded[it] }

    /** 把已持有的非 null Bitmap 同步种入缓存，免去再解码一次。 */
    fun seed(songKey: String, bitmap: Bitmap?) {
        if (songKey.isEmpty() || bitmap == null || bitmap.isRecycled) return
        // An existing cover is kept. Removing the inflight entry makes any pending decode for this
        // key drop its result, because its posted check then finds null instead of its url.
        if (loaded[songKey] == null) {
            loaded[songKey] = bitmap.asImageBitmap()
            inflight.remove(songKey)
        }
    }

    fun prime(entries: List<CoverEntry?>) {
        entries.forEach { entry ->
            entry ?: return@forEach
            val songKey = entry.songKey
            val url = entry.artwork
            if (songKey.isEmpty() || url.isBlank()) return@forEach
            if (loaded.containsKey(songKey)) return@forEach
            // If the same url is already queued, the entry is skipped. A new url for the key
            // overwrites the entry, so only the newer decode is accepted.
            if (inflight[songKey] == url) return@forEach
            inflight[songKey] = url
            ioExecutor.execute {
                // Any exception becomes null. The callback then only clears inflight, so a later
                // prime can retry that key.
                val bitmap = runCatching { load(songKey, url) }.getOrNull()
                main.post {
                    // 解码期间该 songKey 的请求可能已被替换：只认最新一次请求才落定，避免过期位图回填 loaded。
                    if (inflight[songKey] != url) return@post
                    inflight.remove(songKey)
                    if (bitmap != null && !bitmap.isRecycled && !loaded.containsKey(songKey)) {
                        loaded[songKey] = bitmap.asImageBitmap()
                    }
                }
            }
        }
    }

    // 后台线程：据来源分发。远端（http/data:image）走 NativeArtworkRepository；
    // 本地图（content:///file://）自解码，任何异常都当作无图。其它 scheme 跳过。
    private fun load(songKey: String, url: String): Bitmap? {
        if (url.isBlank()) return null
        val lowered = url.lowercase(Locale.US)
        return when {
            // A data URI needs both parts: "data:image/png;base64,..." goes to the repository,
            // while one without ";base64," falls through to null.
            lowered.startsWith("http://") ||
                lowered.startsWith("https://") ||
                (lowered.startsWith("data:image/") && ";base64," in lowered) ->
                NativeArtworkRepository.get(appContext).load(songKey, url, false)?.bitmap
            lowered.startsWith("content://") || lowered.startsWith("file://") -> try {
                appContext.contentResolver.openInputStream(Uri.parse(url))?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            } catch (e: Throwable) {
                null
            }
            else -> null
        }
    }

    fun release() {
        if (shutdown) return
        // The flag makes repeat calls harmless. shutdownNow drops queued decodes, though one that
        // is already running may still post its result.
        shutdown = true
        ioExecutor.shutdownNow()
    }
}
