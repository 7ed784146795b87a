/*
 * Maps provider ids to LX source keys, picks a playable quality tier, filters a source script's
 * advertised capabilities, and builds the musicInfo JSON handed to that script. sourceFor and
 * validateCapabilities share the SOURCES whitelist. qualityFor and validateCapabilities share the
 * QUALITIES ordering, so a supported list produced by validation can feed qualityFor and
 * musicInfo's qualitys argument. musicInfo parses providerData as JSON and falls back to mediaId,
 * album or an empty string for any identifier it lacks.
 */
package io.github.gartarix.tingyu.lx

import org.json.JSONArray
import org.json.JSONObject

/** 洛雪平台枚举与选择。 */
object LxPlatform {
    /** provider id → 洛雪平台段 source 键：网易=wy、QQ=tx、酷狗=kg、酷我=kw、咪咕=mg。 */
    private val PROVIDER_TO_SOURCE = mapOf(
        "netease" to "wy",
        "qq" to "tx",
        "kugou" to "kg",
        "kuwo" to "kw",
        "migu" to "mg",
    )

    /**
     * Whitelist for both "lx-" prefixed ids in sourceFor and capability keys in
     * validateCapabilities; anything outside it is dropped.
     */
    private val SOURCES = setOf("kw", "kg", "tx", "wy", "mg")
    /** 洛雪音质档位，由低到高，含无损。 */
    val QUALITIES = arrayOf("128k", "320k", "flac", "flac24bit")

    /** 把 provider id 归一为洛雪 source：
     *  "lx-" 前缀后接合法平台段时取该段，其余 id 经 PROVIDER_TO_SOURCE 映射。 */
    fun sourceFor(providerId: String?): String? {
        // Trimming and lowercasing first lets " LX-KW " resolve to "kw"; a null id returns null.
        val id = providerId?.trim()?.lowercase() ?: return null
        // An "lx-" id whose remainder is not in SOURCES returns null instead of falling through to
        // the provider map, e.g. "lx-netease" gives null.
        if (id.startsWith("lx-")) { val rest = id.removePrefix("lx-"); return rest.takeIf { it in SOURCES } }
        return PROVIDER_TO_SOURCE[id]
    }

    /** 从用户音质偏好起向低档找一档受支持的；都没有时取第一个合法的支持档。 */
    fun qualityFor(preference: String?, supported: List<String>): String {
        // Preference names map by position onto QUALITIES indices (standard→128k, high→320k,
        // lossless→flac, hires→flac24bit); null is treated as "high".
        val startAt = listOf("standard", "high", "lossless", "hires").indexOf(preference ?: "high")
            .let { if (it >= 0) it else 1 } // 未知偏好从 high(320k) 起
        // Walks only downward, so a tier above the preference can only come from the fallback
        // below. Example: "lossless" with supported ["128k","320k"] checks flac (no), then 320k
        // (yes), returning "320k".
        for (i in startAt downTo 0) {
            val q = QUALITIES[i]
            if (q in supported) return q
        }
        // Reached when nothing at or below the preference is supported, e.g. "standard" with
        // ["flac"] returns "flac"; an empty or all-unknown list throws.
        return supported.firstOrNull { it in QUALITIES }
            ?: throw IllegalArgumentException("音源不支持任何可用音质")
    }

    /** inited.sources 校验：仅 type=="music" 且 actions 含 "musicUrl"、并至少有一个合法音质的平台才入调度。 */
    fun validateCapabilities(value: Any?): Map<String, List<String>> {
        // LinkedHashMap keeps platforms in the order the JSON object's key iterator yields them.
        val out = LinkedHashMap<String, List<String>>()
        // Input that is not a JSONObject yields an empty map.
        val obj = value as? JSONObject ?: return out
        for (key in obj.keys()) {
            if (key !in SOURCES) continue
            val caps = obj.opt(key) as? JSONObject ?: continue
            if (caps.optString("type") != "music") continue
            val actions = caps.optJSONArray("actions") ?: continue
            var hasMusicUrl = false
            for (i in 0 until actions.length()) {
                if (actions.optString(i) == "musicUrl") hasMusicUrl = true
            }
            if (!hasMusicUrl) continue
            val qualitys = caps.optJSONArray("qualitys")
            val supported = ArrayList<String>()
            if (qualitys != null) {
                for (i in 0 until qualitys.length()) {
                    val q = qualitys.optString(i)
                    // Unknown tiers and repeats are dropped, and the list keeps the script's order
                    // rather than QUALITIES order.
                    if (q in QUALITIES && q !in supported) supported.add(q)
                }
            }
            // A platform offering musicUrl but no recognised quality is left out entirely.
            if (supported.isNotEmpty()) out[key] = supported
        }
        return out
    }

    /** 组合传给音源脚本的 musicInfo。
     *  ID/hash 等优先取 providerData 中的值，缺则回退 mediaId/album 或空串；
     *  providerData 中其余未覆盖的键平铺到顶层。 */
    fun musicInfo(
        source: String,
        providerId: String,
        mediaId: String,
        title: String,
        artist: String,
        album: String,
        durationSeconds: Long,
        artwork: String,
        providerData: String,
        qualitys: List<String>,
    ): JSONObject {
        // Blank or malformed providerData becomes an empty object, so every lookup below falls
        // back.
        val meta = runCatching { if (providerData.isBlank()) JSONObject() else JSONObject(providerData) }.getOrDefault(JSONObject())
        // s returns the first listed key whose value is non-null and non-blank after trimming;
        // JSON null and whitespace-only strings count as missing.
        fun s(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
            meta.opt(k)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        }
        val songmid = s("songMid", "songmid", "strMediaMid", "mediaMid") ?: mediaId
        val songId = s("songId", "copyrightId") ?: mediaId
        val albumId = s("albumId", "albumMid") ?: album
        // Falls back to songmid, which may itself have come from these keys or, lastly, from
        // mediaId.
        val strMediaMid = s("strMediaMid", "mediaMid") ?: songmid
        val hash = s("hash") ?: mediaId

        // The same per-quality entries are built twice, as an array for types and as a
        // quality-keyed object for _types; only kg entries carry the hash.
        val typesArr = JSONArray().also { arr ->
            qualitys.forEach { q ->
                arr.put(JSONObject().apply {
                    put("type", q); put("size", JSONObject.NULL)
                    if (source == "kg") put("hash", hash)
                })
            }
        }
        val typesObj = JSONObject().also { obj ->
            qualitys.forEach { q ->
                obj.put(q, JSONObject().apply {
                    put("type", q); put("size", JSONObject.NULL)
                    if (source == "kg") put("hash", hash)
                })
            }
        }
        // Example: 245 seconds gives "4:05"; minutes are not capped, so 3725 gives "62:05".
        val interval = "${durationSeconds / 60}:${(durationSeconds % 60).toString().padStart(2, '0')}"

        val minfo = JSONObject().apply {
            put("id", mediaId); put("name", title); put("singer", artist); put("source", source)
            // 顶层别名，与 meta 内同值
            put("songmid", songmid); put("songId", songId); put("strMediaMid", strMediaMid)
            put("albumId", albumId); put("albumMid", s("albumMid") ?: ""); put("hash", hash)
            put("copyrightId", s("copyrightId") ?: ""); put("interval", interval)
            put("albumName", album); put("img", artwork)
            put("types", typesArr); put("_types", typesObj); put("typeUrl", JSONObject())
            val data = JSONObject().apply {
                put("songId", songId); put("albumName", album); put("picUrl", artwork)
                put("qualitys", typesArr); put("_qualitys", typesObj)
                put("hash", hash); put("strMediaMid", strMediaMid)
                put("albumMid", s("albumMid") ?: ""); put("albumId", albumId)
                put("copyrightId", s("copyrightId") ?: "")
                // 歌词/逐字/翻译 URL 放在 meta 对象内
                for (lk in listOf("lrcUrl", "mrcUrl", "trcUrl")) s(lk)?.takeIf { it.isNotEmpty() }?.let { put(lk, it) }
            }
            put("meta", data)
        }
        // providerData 中未覆盖的项平铺兜底（不覆盖上方组好的键）
        meta.keys().forEach { if (!minfo.has(it)) minfo.put(it, meta.opt(it)) }
        return minfo
    }

}
