/*
 * Exposes the Capacitor methods that the web layer uses to publish, withdraw and inspect per-song
 * lyric documents for the native lyric surface. A publish call first sends the document through
 * LyricTimelineAuthority according to its "source" mode. It then stores the raw document with its
 * render model in UnifiedLyricsStore and records the chosen result in ColorOsLyricBridge's
 * per-song cache and in LyricSyncLedger. Whenever the bridge reports a visible change, or a lyric
 * offset really moves, a running playback service is asked to rebuild its metadata. The status
 * method reads the same bridge cache and ledger, so it reports what publish and clear stored.
 */
package io.github.gartarix.tingyu.coloros;

import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.github.gartarix.tingyu.RearNativeLyricLines;
import io.github.gartarix.tingyu.playback.LyricOffsetPersistence;
import io.github.gartarix.tingyu.playback.LyricSyncLedger;
import io.github.gartarix.tingyu.playback.LyricTimelineAuthority;
import io.github.gartarix.tingyu.playback.LyricTimelineOffset;
import io.github.gartarix.tingyu.playback.LyricVariantConverter;
import io.github.gartarix.tingyu.playback.NativeAudioEngine;
import io.github.gartarix.tingyu.playback.UnifiedLyricsStore;

import java.util.Locale;

/**
 * The bridge JS drives to publish, withdraw, and inspect the ColorOS lyric
 * timeline. Documents pass through {@link LyricTimelineAuthority} before they
 * reach {@link ColorOsLyricBridge}.
 */
@CapacitorPlugin(name = "FoliaColorOsLyrics")
public class FoliaColorOsLyricsPlugin extends Plugin {

    /**
     * Reports support together with the native ColorOS detection result.
     */
    @PluginMethod
    public void isSupported(PluginCall call) {
        // detect() computes its result once and caches it, so repeated calls are cheap and always
        // return the same verdict.
        ColorOsLyricBridge.Detection detection = ColorOsLyricBridge.detect();
        // Always supported; whether the native ColorOS channel is active is
        // reported separately.
        JSObject result = new JSObject();
        // Support is reported as true on every device; the native channel's state travels
        // separately in nativeColorOs, colorOsMajor and detail.
        result.put("supported", true);
        result.put("nativeColorOs", detection.supported);
        result.put("colorOsMajor", detection.colorOsMajor);
        result.put("detail", detection.detail);
        call.resolve(result);
    }

    /** Selects and stores the frontend timeline, then refreshes the session metadata. */
    @PluginMethod
    public void publish(PluginCall call) {
        String document = call.getString("lyricInfo");
        // This matches the bridge's own 200,000-character limit, which throws; rejecting here ends
        // the call before any store is touched.
        if (document != null && document.length() > 200_000) {
            call.reject("LyricInfo payload too large");
            return;
        }
        Boolean hasTranslation = call.getBoolean("hasTranslation");
        Boolean hasWordByWord = call.getBoolean("hasWordByWord");
        Boolean userChoice = call.getBoolean("userChoice");
        String mode = call.getString("source");
        String songKey = call.getString("songKey");
        UnifiedLyricsStore unifiedStore = UnifiedLyricsStore.get(getContext());
        LyricTimelineAuthority.Selection selection;
        // "platform-cache-display" only selects against the stored entry, "native-cache-display"
        // commits through commitNative, and any other source, including null, goes through
        // commitStage with the word-by-word and user-choice flags. A missing Boolean counts as
        // false in each branch.
        if ("platform-cache-display".equals(mode)) {
            selection = LyricTimelineAuthority.select(
                unifiedStore.get(songKey),
                document,
                hasTranslation != null && hasTranslation
            );
        } else if ("native-cache-display".equals(mode)) {
            selection = LyricTimelineAuthority.commitNative(
                unifiedStore,
                songKey,
                document,
                hasTranslation != null && hasTranslation,
                mode,
                LyricVariantConverter.currentRule(getContext()).id
            );
        } else {
            selection = LyricTimelineAuthority.commitStage(
                unifiedStore,
                songKey,
                document,
                hasTranslation != null && hasTranslation,
                hasWordByWord != null && hasWordByWord,
                mode,
                userChoice != null && userChoice,
                LyricVariantConverter.currentRule(getContext()).id
            );
        }
        // Store the original document, not the converted dispatch copy.
        unifiedStore.attachRenderModel(songKey, document, call.getString("renderModel"));
        boolean changed;
        // A ready selection stores the authority's document with its offsetKnown flag, and a NONE
        // state marks the song lyric-less. Any other state stores the raw frontend document with
        // offsetKnown true; if that document is null or empty, the bridge marks the song
        // lyric-less too.
        if (selection.ready()) {
            changed = ColorOsLyricBridge.setPending(
                selection.json, selection.hasTranslation, songKey, selection.offsetKnown
            );
        } else if (selection.state == LyricTimelineAuthority.State.NONE) {
            changed = ColorOsLyricBridge.setPending(null, false, songKey);
        } else {
            changed = ColorOsLyricBridge.setPending(
                document,
                hasTranslation != null && hasTranslation,
                songKey
            );
        }
        // The ledger is keyed per song, so a keyless publish is skipped here even though the
        // bridge stored it under its shared unkeyed slot.
        if (songKey != null && !songKey.isEmpty()) {
            LyricSyncLedger.get().unified(songKey, selection);
            LyricSyncLedger.get().stagePublished(songKey, selection.hash, SystemClock.elapsedRealtime());
        }
        if (changed) ColorOsLyricBridge.requestRefresh(getContext());
        JSObject result = new JSObject();
        // "ok" only says whether a non-empty document arrived. It does not say whether that
        // document was selected or changed anything.
        result.put("ok", document != null && !document.isEmpty());
        result.put("hash", selection.hash);
        call.resolve(result);
    }

    /** Clears one song's timeline, or everything when no song key is given. */
    @PluginMethod
    public void clear(PluginCall call) {
        String songKey = call.getString("songKey");
        if (songKey != null && !songKey.isEmpty()) {
            LyricTimelineAuthority.Selection selection = LyricTimelineAuthority.commitNone(
                UnifiedLyricsStore.get(getContext()),
                songKey,
                "stage",
                LyricVariantConverter.currentRule(getContext()).id
            );
            // commitNone can still return a ready selection. In that case its document is
            // published instead of the song being cleared.
            boolean changed = selection.ready()
                ? ColorOsLyricBridge.setPending(
                    selection.json,
                    selection.hasTranslation,
                    songKey,
                    selection.offsetKnown
                )
                : ColorOsLyricBridge.clearSong(songKey);
            LyricSyncLedger.get().unified(songKey, selection);
            if (changed) ColorOsLyricBridge.requestRefresh(getContext());
            call.resolve();
            return;
        }
        // With no key, clear() keeps only the playing song's document and the last requested
        // song's lyric-less answer. A refresh follows only if anything else had been cached.
        if (ColorOsLyricBridge.clear()) ColorOsLyricBridge.requestRefresh(getContext());
        call.resolve();
    }

    /** Marks the song's current lyric selection as the user's choice. */
    @PluginMethod
    public void markUserChoice(PluginCall call) {
        String songKey = call.getString("songKey");
        // A missing key is passed on as an empty string rather than null.
        boolean choiceMarked = UnifiedLyricsStore.get(getContext())
            .markUserChoice(
                songKey == null ? "" : songKey,
                LyricVariantConverter.currentRule(getContext()).id
            );
        JSObject result = new JSObject();
        result.put("ok", choiceMarked);
        call.resolve(result);
    }

    /** Sets the lyric variant conversion rule. */
    @PluginMethod
    public void setVariantRule(PluginCall call) {
        String ruleId = call.getString("rule");
        // "ok" is always true and "changed" reports whether the rule moved. No metadata refresh is
        // requested from here.
        boolean changed = LyricVariantConverter.setRule(getContext(), ruleId);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("changed", changed);
        call.resolve(result);
    }

    /** Timeline offset; an empty key sets the global offset. */
    @PluginMethod
    public void setLyricOffset(PluginCall call) {
        String songKey = call.getString("songKey");
        Double millis = call.getDouble("offsetMs");
        // Fractional values are rounded, for example 120.6 becomes 121. A missing offsetMs means
        // 0, so such a call resets the offset.
        long offsetMs = millis == null ? 0L : Math.round(millis);
        // The old value is read before the write so that the change test below compares the old
        // offset with the new one.
        long before = songKey == null || songKey.isEmpty()
            ? LyricTimelineOffset.global()
            : LyricTimelineOffset.forSong(songKey);
        if (songKey == null || songKey.isEmpty()) {
            LyricTimelineOffset.setGlobal(offsetMs);
        } else {
            LyricTimelineOffset.set(songKey, offsetMs);
        }
        // Persistence and the ledger entry run even when the offset is unchanged; only the bump
        // and the refresh depend on a real change.
        LyricOffsetPersistence.save(getContext());
        LyricSyncLedger.get().offset(offsetMs);
        // A global change triggers only a refresh. A per-song change also bumps that song's
        // revision, so the fingerprint moves even though the stored document is the same.
        if (before != offsetMs) {
            if (songKey != null && !songKey.isEmpty()) {
                // A poller fingerprinting state+revision must see the offset change.
                ColorOsLyricBridge.bumpRevision(songKey);
                RearNativeLyricLines.clear();
            }
            // A changed offset must reach the native surface.
            ColorOsLyricBridge.requestRefresh(getContext());
        }
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    /** Diagnostics: lyric state, cache summary and sync ledger verdict. */
    @PluginMethod
    public void status(PluginCall call) {
        // Without a song key, fall back to the currently playing one.
        String songKey = call.getString("songKey");
        if (songKey == null || songKey.isEmpty()) {
            // A failure here is ignored and the key can stay null, in which case stateOf reports
            // "no-song".
            try { songKey = NativeAudioEngine.currentKey(); } catch (Throwable ignored) {}
        }
        JSObject result = new JSObject();
        result.put("state", ColorOsLyricBridge.stateOf(songKey));
        result.put("detail", ColorOsLyricBridge.describe(songKey));
        long now = SystemClock.elapsedRealtime();
        result.put("sync", LyricSyncLedger.get().describe(now));
        // The ledger's verdict as a lower-case enum name.
        result.put("verdict", LyricSyncLedger.get().verdict(now).name().toLowerCase(Locale.US));
        call.resolve(result);
    }
}
