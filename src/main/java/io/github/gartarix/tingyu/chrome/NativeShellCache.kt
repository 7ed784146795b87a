/*
 * Keeps the last page and chrome models in private SharedPreferences so the shell can show them at
 * boot before live content arrives. The constructor loads a fixed set of ids into an in-memory
 * map. `commit` writes through both that map and the preferences. `page` and `chrome` read entries
 * back, or build placeholders when nothing is stored, and wrap them in a boot frame whose
 * generation and revision are 0. Live JSON must first go through `preparePage` or `prepareChrome`,
 * which reject paged, non-cacheable or oversized models and return null, which `commit` ignores.
 */
package io.github.gartarix.tingyu.chrome

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class NativeShellCache(context: Context) {
    private val prefs = context.getSharedPreferences("native_shell_ui_v1", Context.MODE_PRIVATE)
    private val values = mutableMapOf<String, String>()

    /**
     * Only these eight ids are reloaded at startup; `commit` still writes other ids, but they are
     * not read back after a restart.
     */
    init { listOf("home", "library", "settings", "search", "collection", "nav", "mini", "stage").forEach { key ->
        prefs.getString(storageKey(key), null)?.let { values[key] = it }
    } }

    /**
     * `init` and `commit` both map ids to keys here, so the "settings" entry is read from the same
     * key it is written to.
     */
    private fun storageKey(id: String): String = if (id == "settings") "settings_design_v2" else id
    /**
     * A missing entry or any text that fails to parse gives null, so callers fall back to
     * placeholders.
     */
    private fun read(id: String): JSONObject? = runCatching { JSONObject(values[id].orEmpty()) }.getOrNull()

    fun commit(snapshot: NativeCachedPresentation?) {
        // Skip the write when the cached text is unchanged.
        if (snapshot == null || values[snapshot.id] == snapshot.text) return
        // The map is updated before the asynchronous `apply`, so an identical commit right after
        // returns early at the check above.
        values[snapshot.id] = snapshot.text
        prefs.edit().putString(storageKey(snapshot.id), snapshot.text).apply()
    }

    /**
     * Builds the boot page from the cached model, or from a placeholder model
     * when nothing is stored for [id].
     */
    fun page(id: String, width: Float, height: Float, top: Float): NativePage {
        // With nothing stored, home gets a hero section of three disabled tiles with bundled asset
        // images, and every other id gets one loading-message section.
        val stored = read(id) ?: JSONObject()
            .put("key", "boot:$id")
            .put("title", when (id) { "library" -> "推荐"; "search" -> "搜索"; "collection" -> "歌单"; "settings" -> "选项"; else -> "推荐" })
            .put("trailing", if (id == "home" || id == "library") "sources" else "")
            .put("trailingLabel", "音乐来源")
            .put("subtitle", if (id == "home") "为你发现更多音乐" else "")
            .put("background", if (id == "home") "home" else "dark")
            .put("bottomClearance", if (id == "home") 152 else 24)
            .put("sections", if (id == "home") JSONArray().put(
                JSONObject()
                    .put("id", "hero")
                    .put("layout", "hero")
                    .put("items", JSONArray().also { items ->
                        listOf("guess-you-like" to "猜你\n喜欢", "daily-30" to "每日\n三十首", "new-releases" to "新歌速递").forEach { entry ->
                            items.put(JSONObject().put("id", entry.first).put("title", entry.second)
                                .put("subtitle", "为你发现更多音乐").put("secondaryLabel", "正在加载推荐")
                                .put("image", "file:///android_asset/public/assets/mobile-home/${entry.first}.png")
                                .put("disabled", true))
                        }
                    })) else JSONArray().put(JSONObject().put("id", "loading").put("layout", "message").put("text", "正在读取本机内容…")))
        // Each section is reset to its first page: request cleared, offset 0, and total set to the
        // items actually present, e.g. 12 cached items give total 12.
        stored.optJSONArray("sections")?.let { sections -> repeat(sections.length()) { sections.getJSONObject(it).put("request", "").put("offset", 0).put("total", sections.getJSONObject(it).optJSONArray("items")?.length() ?: 0) } }
        // Only the placeholder title, which library shares with home, is replaced; a stored
        // library model with another title keeps it.
        if (id == "library" && stored.optString("title") == "推荐") stored.put("title", "资料库")
        // A library model is framed under id "home", mirroring `preparePage`, which stores home
        // frames showing a library model under "library".
        return NativePage.parse(frame(if (id == "library") "home" else id, width, height).put("safeTop", top).put("model", stored))
    }

    fun chrome(id: String, width: Float, height: Float, bottom: Float = 0f, top: Float = 0f): ChromeSurface {
        // Nav is laid out vertically only when the width is at least 840.
        val wide = width >= 840f
        val data = read(id) ?: JSONObject()
        // Playback fields are forced to disabled, not playing and position 0, whatever was cached.
        data.put("disabled", true).put("playing", false).put("position", 0)
            .put("vertical", wide && id == "nav")
        // Nav always starts on the first tab with these fixed labels, overwriting any cached
        // selection or labels.
        if (id == "nav") data.put("selected", 0).put("labels", JSONObject()
            .put("nav0", "推荐").put("nav1", "资料库").put("nav2", "搜索").put("nav3", "设置"))
        if (id == "mini") {
            val title = data.optString("title")
            // The fallback title and artist are used only when the cached title is blank.
            if (title.isBlank()) data.put("title", "听屿").put("artist", "选择一首音乐开始播放")
        }
        val frame = frame(id, width, height).put("data", data)
        // Stage sits 16 in from each side and is 132 tall, so its bottom is 16 above the screen
        // bottom (height − 148 + 132). Ids other than nav, stage and mini keep the full-size
        // frame.
        when (id) {
            "nav" -> {
                // Footer surfaces take their bounds from NativeFooterLayout.
                val layout = NativeFooterLayout.rect(id, width, height, top, bottom, false)
                frame.put("left", layout.left).put("top", layout.top)
                    .put("width", layout.width).put("height", layout.height)
            }
            "stage" -> frame.put("left", 16).put("top", height - 148).put("width", width - 32).put("height", 132)
            "mini" -> {
                val layout = NativeFooterLayout.rect(id, width, height, top, bottom, false)
                frame.put("left", layout.left).put("top", layout.top)
                    .put("width", layout.width).put("height", layout.height)
            }
        }
        return ChromeSurface.parse(frame)
    }

    /**
     * The shared boot frame sits at the origin and covers the full width and height.
     */
    private fun frame(id: String, width: Float, height: Float) = JSONObject()
        .put("id", id).put("session", "boot").put("generation", 0).put("revision", 0)
        .put("enabled", true).put("left", 0).put("top", 0)
        .put("width", width).put("height", height).put("viewportWidth", width)

    companion object {
        // Any snapshot longer than 250,000 characters becomes null, so `commit` drops it.
        private fun snapshot(id: String, value: JSONObject): NativeCachedPresentation? =
            value.toString().takeIf { it.length <= 250_000 }?.let { NativeCachedPresentation(id, it) }

        fun preparePage(value: JSONObject): NativeCachedPresentation? {
            val model = value.optJSONObject("model") ?: return null
            var id = value.optString("id")
            val sections = model.optJSONArray("sections")
            // If any section has moved past its first page (offset > 0), the whole page is
            // rejected.
            repeat(sections?.length() ?: 0) { if (sections!!.getJSONObject(it).optInt("offset") > 0) return null }
            // Only home pages and the settings index are cached.
            if (id != "home" && !(id == "settings" && model.optString("key") == "settings:index")) return null
            if (id == "home" && model.optString("key").startsWith("library:")) id = "library"
            return snapshot(id, model)
        }

        fun prepareChrome(value: JSONObject): NativeCachedPresentation? {
            val data = value.optJSONObject("data") ?: return null
            // All data fields except position and cover are copied, so playback progress and
            // artwork never reach the cache.
            val cached = JSONObject().also { stable -> data.keys().forEach {
                if (it != "position" && it != "cover") stable.put(it, data.get(it))
            } }
            val id = value.optString("id")
            return snapshot(id, cached)
        }
    }
}
