package io.github.gartarix.tingyu.coloros;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.os.Build;
import android.util.Log;

import io.github.gartarix.tingyu.FoliaPlaybackService;
import io.github.gartarix.tingyu.playback.LyricTimelineOffset;
import io.github.gartarix.tingyu.playback.NativeAudioEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bridge to the ColorOS native lyric surface.
 *
 * <p>The lyric document is a LyricInfo JSON string placed in the MediaSession
 * metadata under the String key {@code "lyricInfo"}.
 *
 * <p>This class owns the whole bridge:
 * <ul>
 *   <li><b>Platform detection</b> — decides whether the device is a ColorOS
 *       build recent enough for the native channel.</li>
 *   <li><b>Timeline cache</b> — per-song documents, lyric-less answers and
 *       revisions, bounded by {@link #trimTimelines}.</li>
 *   <li><b>Injection</b> — {@link #attach} adds the key to a metadata builder
 *       only when a document or a lyric-less answer exists for the song.</li>
 * </ul>
 */
public final class ColorOsLyricBridge {
    public static final String ACTION_TOGGLE_TRANSLATION =
        "io.github.sampledev.lockscreenlyrics.action.TOGGLE_TRANSLATION";

    /** Metadata key that carries the lyric document. */
    public static final String METADATA_KEY_LYRIC_INFO = "lyricInfo";

    /** Lowest ColorOS major version that enables the native lyric channel. */
    private static final int MIN_COLOR_OS_MAJOR = 16;

    /** Android API level minus this gives the ColorOS major (ColorOS 13=API33 … 16=API36). */
    private static final int SDK_TO_COLOROS_OFFSET = 20;

    private static final String TAG = "ColorOsLyricBridge";

    /** Slot for callers that have no song key. */
    private static final String UNKEYED = "*";

    private static final String[] VERSION_PROPS = {
        "ro.build.version.oplusrom",
        "ro.build.version.opporom",
        "ro.build.version.coloros",
        "ro.oplus.os.version",
        "ro.build.oplus.version",
    };
    private static final String[] FAMILY_MARKERS = {"oplus", "oppo", "realme", "oneplus"};

    /**
     * Lazily filled by detect(). Two threads may both run detection and both log, and the last
     * write wins.
     */
    private static volatile Detection detection;
    private static volatile Map<String, String> shellPropsCache;

    private ColorOsLyricBridge() {}

    /** Detection result with evidence, logged once when first computed. */
    public static final class Detection {
        public final boolean supported;
        /** Detected ColorOS major version; 0 when unknown or not an Oplus device. */
        public final int colorOsMajor;
        public final String detail;

        Detection(boolean supported, int colorOsMajor, String detail) {
            this.supported = supported;
            this.colorOsMajor = colorOsMajor;
            this.detail = detail;
        }
    }

    /** Whether this device would honour the {@code lyricInfo} metadata key natively. */
    public static Detection detect() {
        // Read the volatile once so the null check and the return use the same object.
        Detection cached = detection;
        if (cached != null) return cached;
        Detection result = runDetection();
        detection = result;
        Log.i(TAG, "ColorOS 原生歌词通道" + (result.supported ? "开启" : "关闭")
            + "：major=" + result.colorOsMajor + "，依据=" + result.detail);
        return result;
    }

    public static boolean isSupported() {
        return detect().supported;
    }

    private static Detection runDetection() {
        // Lower-cased with Locale.US so marker matching does not depend on the device's default
        // locale.
        String buildIdentity = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.PRODUCT
            + " " + Build.DEVICE + " " + Build.MODEL + " " + Build.DISPLAY + " " + Build.FINGERPRINT)
            .toLowerCase(Locale.US);
        boolean oplusFamily = false;
        for (String marker : FAMILY_MARKERS) {
            if (buildIdentity.contains(marker)) {
                oplusFamily = true;
                break;
            }
        }
        // Consulted only when no family marker appears in the Build fields. Any non-empty version
        // property then also marks the device as Oplus family.
        if (!oplusFamily) {
            for (String key : VERSION_PROPS) {
                String value = readProp(key);
                if (value != null && !value.isEmpty()) {
                    oplusFamily = true;
                    break;
                }
            }
        }
        if (!oplusFamily) {
            return new Detection(false, 0, "not-an-oplus-device");
        }
        int major = 0;
        String evidence = "";
        // The highest major across all properties wins. Because the comparison is strict, a tie
        // keeps the earlier key as evidence. For "15.0" then "16.0.1", major is 16.
        for (String key : VERSION_PROPS) {
            String value = readProp(key);
            int candidate = parseMajor(value);
            if (candidate > major) {
                major = candidate;
                evidence = key + "=" + value;
            }
        }
        // Falls back to the digits after "coloros" in the display id, matched case-insensitively:
        // "X ColorOS 16.0" gives 16.
        if (major <= 0) {
            String display = readProp("ro.build.display.id");
            if (display != null) {
                int tag = display.toLowerCase(Locale.US).indexOf("coloros");
                if (tag >= 0) {
                    major = parseMajor(display.substring(tag + "coloros".length()));
                    evidence = "ro.build.display.id=" + display;
                }
            }
        }
        if (major <= 0) {
            // When the major is unreadable but the Android API maps to a ColorOS
            // major at or above the minimum, trust the API floor.
            if (Build.VERSION.SDK_INT - SDK_TO_COLOROS_OFFSET >= MIN_COLOR_OS_MAJOR) {
                // API 36 maps to major 16 and passes. API 35 maps to 15 and ends as
                // version-unknown with major 0.
                return new Detection(true, Build.VERSION.SDK_INT - SDK_TO_COLOROS_OFFSET,
                    "fallback-by-api-" + Build.VERSION.SDK_INT);
            }
            return new Detection(false, 0, "coloros-version-unknown");
        }
        // A readable major below the minimum is still reported, unlike the unknown case.
        if (major < MIN_COLOR_OS_MAJOR) {
            return new Detection(false, major, "coloros-" + major + "-below-" + MIN_COLOR_OS_MAJOR);
        }
        return new Detection(true, major, evidence);
    }

    /** "16.0.1" -> 16, "HyperOS2.0" -> 2, non-numeric input -> 0. */
    private static int parseMajor(String raw) {
        if (raw == null) return 0;
        int i = 0;
        while (i < raw.length() && !Character.isDigit(raw.charAt(i))) i++;
        // No digit anywhere gives 0, as does null.
        if (i >= raw.length()) return 0;
        int start = i;
        while (i < raw.length() && Character.isDigit(raw.charAt(i))) i++;
        // A digit run beyond the int range throws here and also yields 0.
        try {
            return Integer.parseInt(raw.substring(start, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reflection read first, then the getprop snapshot. */
    private static String readProp(String key) {
        // An empty reflected value counts as missing, so the getprop snapshot is still consulted.
        String fromReflection = readPropByReflection(key);
        if (fromReflection != null && !fromReflection.isEmpty()) {
            return fromReflection;
        }
        return shellProps().get(key);
    }

    private static String readPropByReflection(String key) {
        // Any failure of the reflective call, including a missing class or method, yields null
        // instead of propagating.
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Object value = systemProperties.getMethod("get", String.class).invoke(null, key);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            // readProp() falls back to shellProps().
            return null;
        }
    }

    /** One-shot {@code getprop} snapshot, cached even when the command fails. */
    private static synchronized Map<String, String> shellProps() {
        // Synchronized and cached, so getprop runs at most once per process. A failed run leaves
        // an empty map that is never retried.
        if (shellPropsCache != null) return shellPropsCache;
        Map<String, String> cache = new HashMap<>();
        BufferedReader reader = null;
        try {
            Process process = new ProcessBuilder("getprop").start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines look like: [key]: [value]
                int keyEnd = line.indexOf(']');
                int valueStart = line.lastIndexOf('[');
                int valueEnd = line.lastIndexOf(']');
                // Accepts only lines that start with '[' and whose value brackets follow the key
                // bracket. "[a.b]: [16.0]" stores a.b -> 16.0. Continuation lines of multi-line
                // values are dropped.
                if (line.indexOf('[') == 0 && keyEnd > 0 && valueStart > keyEnd && valueEnd > valueStart) {
                    cache.put(line.substring(1, keyEnd).trim(), line.substring(valueStart + 1, valueEnd));
                }
            }
            process.destroy();
        } catch (Throwable ignored) {
            Log.w(TAG, "getprop failed; falling back to Build fields only", ignored);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Throwable ignored) {}
            }
        }
        // Published only after the map is fully built.
        shellPropsCache = cache;
        return cache;
    }

    // ---- timeline cache -----------------------------------------------------

    private static final class Payload {
        final String json;
        final boolean hasTranslation;
        final boolean offsetKnown;

        /**
         * The two-argument form treats the offset as known.
         */
        Payload(String json, boolean hasTranslation) {
            this(json, hasTranslation, true);
        }

        Payload(String json, boolean hasTranslation, boolean offsetKnown) {
            this.json = json;
            this.hasTranslation = hasTranslation;
            this.offsetKnown = offsetKnown;
        }
    }

    /** Upper bound for each per-song map. */
    private static final int MAX_CACHED_SONGS = 16;
    /**
     * Access order: every get or put moves the key to the tail, so iteration in trimTo starts from
     * the least recently touched song. Read methods such as lyricInfoFor also refresh recency.
     */
    private static final LinkedHashMap<String, Payload> timelines =
        new LinkedHashMap<String, Payload>(8, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Payload> eldest) {
                return false; // bounded by trimTimelines, right after insertion
            }
        };

    /**
     * Keys protected from trimming: the song currently on screen and one
     * predicted next song.
     */
    private static volatile String pinnedKey = "";
    private static volatile String aheadKey = "";

    /** Pin the currently displayed song. */
    public static synchronized void pin(String songKey) {
        // Null becomes "", which never equals a slot because slot() maps empty keys to "*".
        // Pinning null therefore protects nothing.
        pinnedKey = songKey == null ? "" : songKey;
        trimTimelines();
    }

    /** Protect the predicted next song without changing the pinned on-screen song. */
    public static synchronized void protectAhead(String songKey) {
        aheadKey = songKey == null ? "" : songKey;
        trimTimelines();
    }

    /**
     * Evict least recently used entries until each map fits the bound, skipping
     * the pinned, ahead and last requested keys.
     */
    private static synchronized void trimTimelines() {
        String pinned = pinnedKey;
        String ahead = aheadKey;
        String active = lastRequestedKey;
        trimTo(timelines, pinned, ahead, active);
        trimTo(noLyric, pinned, ahead, active);
        trimTo(revisions, pinned, ahead, active);
    }

    private static void trimTo(Map<String, ?> map, String pinned, String ahead, String active) {
        // Stops when the map fits or the iterator is exhausted. If only protected keys remain, the
        // map stays above the bound.
        if (map.size() <= MAX_CACHED_SONGS) return;
        Iterator<String> it = map.keySet().iterator();
        while (map.size() > MAX_CACHED_SONGS && it.hasNext()) {
            String eldest = it.next();
            if (eldest.equals(pinned) || eldest.equals(ahead) || eldest.equals(active)) continue;
            // Removal goes through the iterator to avoid ConcurrentModificationException.
            it.remove();
        }
    }
    /**
     * Songs answered as having no lyrics; any stored document for them is
     * cleared. Membership implies "currently lyric-less".
     */
    private static final LinkedHashMap<String, Boolean> noLyric =
        new LinkedHashMap<String, Boolean>(8, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return false; // bounded by trimTimelines, right after insertion
            }
        };

    /** Last song key passed to setPending. */
    private static volatile String lastRequestedKey = "";

    /** Diagnostics counters; nothing acts on them. */
    private static volatile long lastPublishAt = 0L;
    private static volatile int publishCount = 0;
    private static volatile int pendingCount = 0;

    /**
     * Per-song document revision. fingerprint() combines it with stateOf(), so a
     * document change is visible even when the state string stays the same.
     */
    private static final LinkedHashMap<String, Integer> revisions =
        new LinkedHashMap<String, Integer>(8, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
                return false; // bounded by trimTimelines, right after insertion
            }
        };

    /** Revision of a song's document, 0 if none. */
    public static synchronized int revisionOf(String songKey) {
        // A null or empty key reads the "*" slot.
        Integer revision = revisions.get(slot(songKey));
        return revision == null ? 0 : revision;
    }

    public static synchronized String fingerprint(String songKey) {
        // For example "ready@3", or "pending@0" for a song never stored.
        return stateOf(songKey) + "@" + revisionOf(songKey);
    }

    private static void bumpRevisionForKey(String slot) {
        Integer current = revisions.get(slot);
        // The first bump yields 1, so 0 from revisionOf means the slot was never bumped or was
        // trimmed.
        revisions.put(slot, current == null ? 1 : current + 1);
    }

    /**
     * Store a song's document, or mark the song lyric-less when the document is
     * null or empty, and report whether anything the native layer can see changed.
     */
    public static synchronized boolean setPending(String json, boolean hasTranslation, String songKey) {
        return setPending(json, hasTranslation, songKey, true);
    }

    public static synchronized boolean setPending(
        String json,
        boolean hasTranslation,
        String songKey,
        boolean offsetKnown
    ) {
        // This is the same 200000-character bound the plugin checks before calling. publish
        // therefore rejects there instead of reaching this throw.
        if (json != null && json.length() > 200000) {
            throw new IllegalArgumentException("LyricInfo too large");
        }
        String slot = slot(songKey);
        // Recorded before storing, so the trim below never evicts the song just stored.
        lastRequestedKey = slot;
        // Null or empty marks the song lyric-less. The revision is bumped even when the song
        // already was lyric-less, but the result is true only when a document was removed or the
        // mark was new.
        if (json == null || json.isEmpty()) {
            boolean hadTimeline = timelines.remove(slot) != null;
            boolean markerAdded = noLyric.put(slot, Boolean.TRUE) == null;
            // The document bytes for this song disappear / change either way.
            bumpRevisionForKey(slot);
            return hadTimeline || markerAdded;
        }
        // A stored document replaces any lyric-less answer.
        noLyric.remove(slot);
        Payload previous = timelines.put(slot, new Payload(json, hasTranslation, offsetKnown));
        trimTimelines();
        // The new payload is already stored. A changed offsetKnown alone is reported as a change
        // and bumps the revision, since the baked metadata differs.
        if (previous != null
            && previous.json.equals(json)
            && previous.hasTranslation == hasTranslation
            && previous.offsetKnown == offsetKnown
        ) {
            return false;
        }
        bumpRevisionForKey(slot);
        // Diagnostics only, counted only for real changes.
        publishCount++;
        lastPublishAt = System.currentTimeMillis();
        return true;
    }

    public static synchronized boolean offsetKnownOf(String songKey) {
        Payload payload = timelines.get(slot(songKey));
        // A song with no stored document counts as offset-known.
        return payload == null || payload.offsetKnown;
    }

    /** Force a native render bump after a manual offset change, same document or not. */
    public static synchronized void bumpRevision(String songKey) {
        bumpRevisionForKey(slot(songKey));
    }

    /**
     * Drop all timelines, answers and revisions, keeping only the document of the
     * song that is actively playing and the lyric-less answer for the last
     * requested song.
     *
     * @return true when anything besides the last requested song's answer was cached.
     */
    public static synchronized boolean clear() {
        // The last requested song's lyric-less mark is put back after clearing, even when it had a
        // document. stateOf checks timelines first, so a kept active document still reads as
        // ready.
        String previousRequested = lastRequestedKey;
        String activeKey = currentPlaybackKey();
        Payload active = activeKey.isEmpty() ? null : timelines.get(activeKey);
        // True when any document was cached, or when a lyric-less answer exists for a song other
        // than the last requested one. Revisions alone never count.
        boolean live = !timelines.isEmpty();
        if (!live) {
            for (String key : noLyric.keySet()) {
                if (!key.equals(previousRequested)) {
                    live = true;
                    break;
                }
            }
        }
        timelines.clear();
        noLyric.clear();
        // Captured before revisions are cleared. The kept document gets revision+1 (1 if none) so
        // its fingerprint changes.
        Integer activeRevision = activeKey.isEmpty() ? null : revisions.get(activeKey);
        revisions.clear();
        if (active != null) {
            timelines.put(activeKey, active);
            revisions.put(activeKey, activeRevision == null ? 1 : activeRevision + 1);
        }
        if (!previousRequested.isEmpty()) {
            noLyric.put(previousRequested, Boolean.TRUE);
        }
        return live;
    }

    /**
     * Empty when playback is inactive or the engine throws, so clear() then keeps no document.
     */
    private static String currentPlaybackKey() {
        try {
            if (!NativeAudioEngine.isPlaybackActive()) return "";
            return NativeAudioEngine.currentKey();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Forget a song's document and mark it lyric-less.
     *
     * @return whether anything cached or answered changed.
     */
    public static synchronized boolean clearSong(String songKey) {
        // Unlike setPending, this neither updates lastRequestedKey nor trims.
        String slot = slot(songKey);
        boolean hadTimeline = timelines.remove(slot) != null;
        boolean markerAdded = noLyric.put(slot, Boolean.TRUE) == null;
        // Even when nothing changed for the native layer, a poller watching this
        // song must see its document bytes disappear.
        bumpRevisionForKey(slot);
        return hadTimeline || markerAdded;
    }

    /** Cached document for a specific song. */
    public static synchronized String lyricInfoFor(String songKey) {
        Payload payload = timelines.get(slot(songKey));
        return payload == null ? null : payload.json;
    }

    /**
     * The document to place in the metadata: the stored one, or an empty
     * no-lyric document when the song was answered as lyric-less. Null for an
     * empty key or an unanswered song.
     */
    public static synchronized String metadataLyricInfoFor(String playbackKey) {
        // An empty key yields null instead of reading the "*" slot, so unkeyed documents are never
        // attached.
        if (playbackKey == null || playbackKey.isEmpty()) return null;
        Payload payload = timelines.get(slot(playbackKey));
        if (payload != null) return payload.json;
        // A lyric-less answer still produces a document, so the key is present rather than absent.
        if (noLyric.containsKey(slot(playbackKey))) return "{\"lyricType\":0,\"lyric\":\"\",\"noLyric\":true}";
        return null;
    }

    /**
     * Publication state of a song: {@code ready} when a document is stored,
     * {@code none} when it was answered as lyric-less, {@code pending} otherwise,
     * and {@code no-song} for an empty key.
     */
    public static synchronized String stateOf(String songKey) {
        if (songKey == null || songKey.isEmpty()) return "no-song";
        if (timelines.containsKey(slot(songKey))) return "ready";
        if (noLyric.containsKey(slot(songKey))) return "none";
        return "pending";
    }

    /** Translation presence for a specific song. */
    public static synchronized boolean hasTranslationFor(String songKey) {
        if (songKey == null || songKey.isEmpty()) return false;
        Payload payload = timelines.get(slot(songKey));
        return payload != null && payload.hasTranslation;
    }

    /**
     * Adds the lyric key to the metadata builder when a document or a lyric-less
     * answer exists for {@code songKey}; otherwise the builder is left untouched.
     */
    public static synchronized void attach(MediaMetadata.Builder builder, String songKey) {
        // A null builder is a no-op.
        if (builder == null) return;
        String document = metadataLyricInfoFor(songKey);
        if (document != null) {
            builder.putString(
                METADATA_KEY_LYRIC_INFO,
                LyricTimelineOffset.bakeIfKnown(document, songKey, offsetKnownOf(songKey))
            );
        }
    }

    /** Diagnostic snapshot; never used by the render path. */
    public static synchronized String describe(String songKey) {
        StringBuilder cached = new StringBuilder();
        for (String key : timelines.keySet()) {
            if (cached.length() > 0) cached.append(',');
            // Song keys appear only as hashCode hex: "a" shows as 61. The "*" slot shows as
            // itself.
            cached.append(UNKEYED.equals(key) ? UNKEYED : hash(key));
        }
        // Side effect: refreshes the pendingCount diagnostic.
        boolean songPending = !lastRequestedKey.isEmpty()
            && stateOf(lastRequestedKey).equals("pending");
        pendingCount = songPending ? 1 : 0;
        return "lyricState=" + stateOf(songKey)
            + ", cached=" + timelines.size() + "/" + MAX_CACHED_SONGS
            + ", noLyric=" + noLyric.size()
            + ", cachedKeys=[" + cached + "]"
            + ", publishes=" + publishCount
            + ", lastPublishAgeMs=" + lastPublishAgeMs();
    }

    /** Number of per-song timelines currently cached, for observability only. */
    public static synchronized int cachedCount() {
        return timelines.size();
    }

    public static long lastPublishAgeMs() {
        // -1 when nothing has been published since the class loaded.
        if (lastPublishAt == 0L) return -1L;
        return System.currentTimeMillis() - lastPublishAt;
    }

    private static String slot(String songKey) {
        // Null and empty keys share the "*" slot.
        return songKey == null || songKey.isEmpty() ? UNKEYED : songKey;
    }

    private static String hash(String songKey) {
        return Integer.toHexString(songKey.hashCode());
    }

    /**
     * Asks the playback service to rebuild its metadata. Only wakes a service
     * that is already running; it never starts one.
     */
    public static void requestRefresh(Context context) {
        // Checking isRunning keeps this from starting the service. Any failure, such as a
        // background start refused by the platform, is logged and swallowed.
        if (context == null || !FoliaPlaybackService.isRunning()) return;
        try {
            Intent intent = new Intent(context, FoliaPlaybackService.class);
            intent.setAction(FoliaPlaybackService.ACTION_REFRESH_METADATA);
            context.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "refresh request failed", t);
        }
    }
}
