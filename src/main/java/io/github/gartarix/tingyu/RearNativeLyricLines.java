/*
 * Builds the JSON lyric rows that the rear coverflow display renders for a song. json() first
 * checks the requested epoch against RearNativeTrack, then looks in a small access-ordered map of
 * built row strings keyed by cacheKey. On a miss, build() tries its sources in order. First comes
 * the unified store's render model or the timeline picked by LyricTimelineAuthority, then the
 * store's own timeline, then the ColorOS bridge lyricInfo once its state is "ready", and last the
 * native lyric cache as judged by LyricDelivery. Text sources end in rows(), which turns LRC into
 * one whole-line word per row with derived end times.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.os.SystemClock;

import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;
import io.github.gartarix.tingyu.playback.LrcParser;
import io.github.gartarix.tingyu.playback.LyricDelivery;
import io.github.gartarix.tingyu.playback.LyricSyncLedger;
import io.github.gartarix.tingyu.playback.LyricTimelineAuthority;
import io.github.gartarix.tingyu.playback.LyricTimelineOffset;
import io.github.gartarix.tingyu.playback.NativeLyricsRepository;
import io.github.gartarix.tingyu.playback.PlaybackDiagnostics;
import io.github.gartarix.tingyu.playback.SongInfoLoader;
import io.github.gartarix.tingyu.playback.UnifiedLyricsStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把 LRC 歌词转成 coverflow 渲染层要的
 * {@code [{ startTime(秒), endTime(秒), fullText, words:[{text,startTime,endTime}], translation? }]} 结构。
 * 纯逻辑（{@link #rows}）可单测，含上下文的外壳读 {@code ColorOsLyricBridge} 与统一歌词存储。
 */
public final class RearNativeLyricLines {
    /**
     * Access order (third constructor argument true) plus removeEldestEntry makes this an LRU of
     * 12 built row strings. The map itself has no locking, so every read, write and clear goes
     * through synchronized (parsed).
     */
    private static final int MAX_CACHED = 12;
    private static final Map<String, String> parsed =
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_CACHED;
                }
            };

    private RearNativeLyricLines() {}

    /** 按曲 key 返回 coverflow 歌词行 JSON；epoch 不符时标 stale，歌词未到时标 loading。 */
    static String json(Context context, String songKey, String epoch) {
        JSONObject result = new JSONObject();
        // A null key is normalised to "" so the response always carries a songKey, and an empty
        // key ends at state "none" without touching any lyric source.
        String key = songKey == null ? "" : songKey;
        String anonSong = PlaybackDiagnostics.anonKey(key);
        try {
            result.put("songKey", key);
            result.put("epoch", epoch == null ? "" : epoch);
            if (key.isEmpty()) {
                result.put("state", "none");
                return result.toString();
            }
            // A request whose epoch names an older track, for example "a#3" while the track is at
            // "a#4", gets "stale" so the display drops it instead of drawing lyrics for the wrong
            // song.
            if (!epochMatches(epoch)) {
                RearLyricsTrace.record(context, "rear/lyric-stale",
                        "song=" + anonSong + " epoch=" + epoch);
                result.put("state", "stale");
                return result.toString();
            }
            RearLyricsTrace.record(context, "rear/lyric-request",
                    "song=" + anonSong + " epoch=" + epoch);
            // The key folds in the bridge and store revisions, so a changed lyric or render model
            // misses the cache without any explicit clear.
            String cacheKey = cacheKey(context, key);
            String rows;
            String source = "memory";
            synchronized (parsed) {
                rows = parsed.get(cacheKey);
            }
            // Only a non-null build is cached. Null means lyrics have not arrived, so the next
            // request rebuilds instead of being pinned to "loading".
            if (rows == null) {
                rows = build(context, key);
                if (rows != null) {
                    synchronized (parsed) {
                        parsed.put(cacheKey, rows);
                    }
                }
                source = "resolved";
            }
            if (rows == null) {
                RearLyricsTrace.record(context, "rear/lyric-miss",
                        "song=" + anonSong + " epoch=" + epoch + " lyric="
                                + ColorOsLyricBridge.fingerprint(key));
                result.put("state", "loading");
                return result.toString();
            }
            // The cached string is parsed again for each response. The title comes from the live
            // track snapshot, not from this song key.
            JSONObject payload = new JSONObject(rows);
            String state = payload.optString("state", "loading");
            result.put("state", state);
            result.put("title", RearNativeTrack.snapshot().optString("title", ""));
            // Every payload built here carries "lines", including an empty array for state "none".
            // So the ledgers also record zero-line deliveries.
            if (payload.has("lines")) {
                result.put("isWordByWord", payload.optBoolean("isWordByWord", false));
                result.put("lines", payload.getJSONArray("lines"));
                int lines = payload.getJSONArray("lines").length();
                RearLyricsTrace.record(context, "rear/lyric-delivered",
                        "song=" + anonSong + " epoch=" + epoch + " state=" + state
                                + " lines=" + lines + " source=" + source);
                // 记录本次交付给后台渲染的行数与权威表 hash。
                SongInfoLoader.ledger().rearDelivered(key, lines);
                // The ledger hash comes from a separate selection made with the translation flag
                // forced to false, so it does not change when a translation appears.
                LyricSyncLedger.get().rearDelivered(key, epoch,
                        authoritativeHash(context, key),
                        lines, SystemClock.elapsedRealtime());
            }
            return result.toString();
        } catch (Exception e) {
            // Any failure answers "loading" so the display asks again. songKey and epoch may
            // already be set on the result.
            try { result.put("state", "loading"); } catch (Exception ignored) {}
            return result.toString();
        }
    }

    /** 取该曲权威歌词表的 hash（不计翻译）。 */
    private static String authoritativeHash(Context context, String songKey) {
        // A throwing store lookup leaves record null, and the selection is then made from the
        // bridge lyricInfo alone.
        io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record record = null;
        try {
            record = io.github.gartarix.tingyu.playback.UnifiedLyricsStore.get(context).get(songKey);
        } catch (Throwable ignored) {
        }
        return io.github.gartarix.tingyu.playback.LyricTimelineAuthority.select(
                        record, ColorOsLyricBridge.lyricInfoFor(songKey), false,
                        ColorOsLyricBridge.offsetKnownOf(songKey))
                .hash;
    }

    private static boolean epochMatches(String requested) {
        if (requested == null || requested.isEmpty()) {
            return true;
        }
        String current = RearNativeTrack.epoch();
        return current.isEmpty() || current.equals(requested);
    }

    /** 缓存键：随歌词修订号、统一存储记录修订号与渲染模型变化而失效。 */
    private static String cacheKey(Context context, String songKey) {
        // Defaults of -1 and 0 stand for "no store record" or "no render model". For example,
        // revision 5 with no record gives "song|5|-1|0".
        int lyricRevision = ColorOsLyricBridge.revisionOf(songKey);
        int rearRevision = -1;
        int renderHash = 0;
        try {
            io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record record =
                    io.github.gartarix.tingyu.playback.UnifiedLyricsStore.get(context).get(songKey);
            if (record != null) {
                rearRevision = record.revision;
                if (record.renderModel != null) {
                    renderHash = record.renderModel.hashCode();
                }
            }
        } catch (Throwable ignored) {
        }
        return songKey + "|" + lyricRevision + "|" + rearRevision + "|" + renderHash;
    }

    /**
     * Returns a rows JSON string, or null when no source can answer yet. Each earlier source that
     * yields non-empty rows wins over the later ones.
     */
    private static String build(Context context, String songKey) {
        String state = ColorOsLyricBridge.stateOf(songKey);
        boolean readyByRail = "ready".equals(state);
        String lyricInfoJson = ColorOsLyricBridge.lyricInfoFor(songKey);
        UnifiedLyricsStore.Record record = null;
        try {
            record = UnifiedLyricsStore.get(context).get(songKey);
        } catch (Throwable ignored) {
        }
        // 由选择器决定本曲的权威歌词表。
        LyricTimelineAuthority.Selection selection =
                LyricTimelineAuthority.select(
                        record,
                        lyricInfoJson,
                        ColorOsLyricBridge.hasTranslationFor(songKey),
                        ColorOsLyricBridge.offsetKnownOf(songKey));
        // This is worked out before the selection branch because both the fallback below and
        // LyricDelivery need it.
        boolean uiChainHasTimeline = record != null && record.hasTimeline();
        if (selection.ready()) {
            // 已有渲染模型且 offset 已知时优先用它，只叠加当前 offset。
            if (record != null && record.renderModel != null && record.offsetKnown) {
                String rows = rowsFromRenderModel(
                        record.renderModel, songKey,
                        LyricTimelineOffset.forSong(songKey));
                if (rows != null) {
                    return rows;
                }
            }
            // bakeIfKnown applies the song's timeline offset to the selected JSON only when
            // selection.offsetKnown says the offset is known.
            String fresh = LyricTimelineOffset
                    .bakeIfKnown(selection.json, songKey, selection.offsetKnown);
            String rows = rowsFromLyricInfo(fresh, songKey);
            if (rows != null && !rows.isEmpty()) {
                return rows;
            }
        }
        // 统一存储里有带时间轴的表：用它落地。
        if (uiChainHasTimeline) {
            String offsetHash =
                    LyricTimelineOffset
                            .bakeIfKnown(record.json, songKey, record.offsetKnown);
            String rows = rowsFromLyricInfo(offsetHash, songKey);
            if (rows != null && !rows.isEmpty()) {
                return rows;
            }
        }
        if (readyByRail) {
            // ColorOS 侧歌词已就绪：按当前 offset 烘焙后转行。
            String fresh = LyricTimelineOffset
                    .bakeIfKnown(lyricInfoJson, songKey, ColorOsLyricBridge.offsetKnownOf(songKey));
            String rows = rowsFromLyricInfo(fresh, songKey);
            if (rows != null && !rows.isEmpty()) {
                return rows;
            }
        }
        // 以上都没有：读本地歌词缓存，由 LyricDelivery 统一决定交付状态。
        NativeLyricsRepository.Result nativeCached =
                NativeLyricsRepository
                        .get(context)
                        .readCache(songKey);
        boolean nativeReady = nativeCached != null && nativeCached.hasTimeline();
        // A cached native result without a timeline counts as exhausted, just like a bridge state
        // of "none".
        boolean nativeEmpty = nativeCached != null && !nativeCached.hasTimeline();
        boolean exhausted = "none".equals(state) || nativeEmpty;
        LyricDelivery.Decision d =
                LyricDelivery.decide(
                        readyByRail, uiChainHasTimeline, nativeReady, exhausted);
        // A ready decision without a native timeline returns null, so the caller reports
        // "loading".
        if (d.ready()) {
            if (nativeReady) {
                return rowsFromNative(nativeCached.json, songKey);
            }
            return null;
        }
        // NONE yields an empty row set with state "none". It is non-null, so json() caches it
        // until a revision changes the key.
        if (d.state == LyricDelivery.State.NONE) {
            return rows("", "", songKey);
        }
        return null; // 歌词还没到，稍后再取
    }

    /**
     * 把渲染模型的行包成正文 JSON：每行及逐字的起止时间加上 offset（秒），下限为 0。
     */
    public static String rowsFromRenderModel(String renderModel, String songKey, long offsetMs) {
        // The parsed model is changed in place, and the offset is added in seconds and clamped at
        // 0. For example, startTime 1.2 with offsetMs -2000 gives -0.8, which becomes 0.0. Keys
        // that are missing are left alone, and any parse error returns null so build() falls back.
        try {
            JSONObject model = new JSONObject(renderModel);
            JSONArray renderLines = model.optJSONArray("lines");
            if (renderLines == null || renderLines.length() == 0) {
                return null;
            }
            double offsetSec = offsetMs / 1000.0;
            for (int i = 0; i < renderLines.length(); i++) {
                JSONObject line = renderLines.optJSONObject(i);
                if (line == null) continue;
                for (String key : new String[] {"startTime", "endTime"}) {
                    if (line.has(key)) line.put(key, Math.max(0.0, line.optDouble(key) + offsetSec));
                }
                JSONArray words = line.optJSONArray("words");
                if (words == null) continue;
                for (int j = 0; j < words.length(); j++) {
                    JSONObject w = words.optJSONObject(j);
                    if (w == null) continue;
                    for (String key : new String[] {"startTime", "endTime"}) {
                        if (w.has(key)) w.put(key, Math.max(0.0, w.optDouble(key) + offsetSec));
                    }
                }
            }
            return new JSONObject()
                    .put("songKey", songKey)
                    .put("state", "ready")
                    .put("lines", renderLines)
                    .put("isWordByWord", model.optBoolean("isWordByWord", false))
                    .toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * This expects the keys "lyric" and "translationLyric". Unlike rowsFromLyricInfo, blank lyric
     * text here yields state "none" instead of null.
     */
    private static String rowsFromNative(String nativeJson, String songKey) {
        if (nativeJson == null || nativeJson.isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(nativeJson);
            return rows(
                    root.optString("lyric", ""),
                    root.optString("translationLyric", ""),
                    songKey);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * lyricInfo JSON → coverflow 行模型。lyric 为空时：标了 noLyric 返回空行，否则返回 null。
     */
    public static String rowsFromLyricInfo(String lyricInfoJson, String songKey) {
        if (lyricInfoJson == null || lyricInfoJson.isEmpty()) {
            return null;
        }
        JSONObject info;
        try {
            info = new JSONObject(lyricInfoJson);
        } catch (Exception ignored) {
            return null;
        }
        String raw = info.optString("lyric", "");
        // A blank lyric without the noLyric flag returns null, so build() keeps trying later
        // sources instead of settling on "none".
        if (raw.trim().isEmpty()) {
            if (info.optBoolean("noLyric", false)) {
                return rows("", "", songKey);
            }
            return null;
        }
        return rows(raw, info.optString("translationLyric", ""), songKey);
    }

    /** 按曲 key 构建 coverflow 行 JSON；key 为空或歌词未就绪时返回 null。 */
    public static String rowsJson(Context context, String songKey) {
        if (songKey == null || songKey.isEmpty()) {
            return null;
        }
        return build(context, songKey);
    }

    /**
     * This exposes the cache key as a version string, so a caller can tell when the rows for a
     * song would be rebuilt. An empty key gives "".
     */
    public static String versionOf(Context context, String songKey) {
        if (songKey == null || songKey.isEmpty()) return "";
        return cacheKey(context, songKey);
    }

    /**
     * 解析 LRC 文本为渲染行 JSON（纯逻辑，可单测）。每行从解析出的 (startMs,text) 推 end：
     * 取下一行 start，末行 +4s；可选译文按 startMs 对齐注 translation。歌词为空时 state=none。
     */
    public static String rows(String lrc, String translationLrc, String songKey) {
        // Translations are matched to lines only by an identical startMs. When two translation
        // lines share a start, the later one wins.
        List<LrcParser.Line> source = LrcParser.parse(lrc == null ? "" : lrc);
        Map<Long, String> translationByStart = new LinkedHashMap<>();
        for (LrcParser.Line line
                : LrcParser.parse(translationLrc == null ? "" : translationLrc)) {
            if (line.text != null && !line.text.trim().isEmpty()) {
                translationByStart.put(line.startMs, line.text.trim());
            }
        }
        JSONArray lines = new JSONArray();
        // A row ends where the next parsed entry starts, even if that entry is blank and skipped.
        // For example, entries at 10000 and 13500 ms give 10.0 to 13.5, and a last entry at 20000
        // ms gives 20.0 to 24.0.
        for (int i = 0; i < source.size(); i++) {
            LrcParser.Line line = source.get(i);
            String txt = line.text == null ? "" : line.text.trim();
            if (txt.isEmpty()) {
                continue;
            }
            double startSec = line.startMs / 1000.0;
            double endSec = i + 1 < source.size()
                    ? source.get(i + 1).startMs / 1000.0
                    : startSec + 4.0;
            // Entries with the same or descending timestamps would otherwise get zero or negative
            // length, so they get 0.5 s instead.
            if (endSec <= startSec) {
                endSec = startSec + 0.5;
            }
            try {
                JSONObject lineJson = new JSONObject()
                        .put("startTime", startSec)
                        .put("endTime", endSec)
                        .put("fullText", txt)
                        .put("words", new JSONArray().put(new JSONObject()
                                .put("text", txt)
                                .put("startTime", startSec)
                                .put("endTime", endSec)));
                String trans = translationByStart.get(line.startMs);
                if (trans != null && !trans.isEmpty()) {
                    lineJson.put("translation", trans);
                }
                lines.put(lineJson);
            } catch (Exception ignored) {
                // 单行构造失败跳过，不影响其余行。
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("songKey", songKey == null ? "" : songKey)
                    .put("state", lines.length() == 0 ? "none" : "ready")
                    .put("isWordByWord", false)
                    .put("lines", lines);
        } catch (Exception ignored) {
        }
        return result.toString();
    }

    /**
     * This holds the class lock and the map lock. json() takes only the map lock, so the class
     * lock does not keep json() out.
     */
    public static synchronized void clear() {
        synchronized (parsed) {
            parsed.clear();
        }
    }
}
