package io.github.gartarix.tingyu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class RearRandomVisualizer {
    /**
     * Insertion order, not access order: a lookup does not make an entry newer for eviction.
     */
    private static final LinkedHashMap<String, Selection> rules = new LinkedHashMap<>();

    /**
     * Synchronized because rules is static and shared by all callers.
     */
    static synchronized String select(JSONObject config, String songKey, String fallback) {
        if (config == null || !config.optBoolean("enabled") || songKey == null || songKey.isEmpty()) {
            return fallback;
        }
        // Copy at most 64 distinct, non-empty mode ids of bounded length.
        List<String> modes = new ArrayList<>();
        JSONArray configuredModes = config.optJSONArray("modes");
        for (int i = 0; configuredModes != null
                && i < Math.min(64, configuredModes.length()); i++) {
            String mode = configuredModes.optString(i, "");
            if (!mode.isEmpty() && mode.length() <= 64 && !modes.contains(mode)) modes.add(mode);
        }
        if (modes.isEmpty()) return fallback;
        // Each seed and mode list has its own selection; only the 8 newest are kept.
        String ruleKey = config.optString("seed", "rear") + ":" + modes;
        Selection selection = rules.get(ruleKey);
        if (selection == null) {
            selection = new Selection();
            selection.last = fallback;
            rules.put(ruleKey, selection);
            while (rules.size() > 8) rules.remove(rules.keySet().iterator().next());
        }
        // The initial song keeps the given mode once per song/mode pair without a random draw.
        String overrideStamp = config.optString("initialSongKey") + ":" + fallback;
        if (songKey.equals(config.optString("initialSongKey"))
                && !overrideStamp.equals(selection.overrideStamp)) {
            selection.overrideStamp = overrideStamp;
            selection.last = fallback;
            selection.lastSong = songKey;
            return fallback;
        }
        // The same song asks again and gets its cached choice.
        if (songKey.equals(selection.lastSong)) return selection.last;
        // Prefer a mode different from the previous one; the draw is deterministic per seed and song.
        List<String> draw = new ArrayList<>(modes);
        draw.remove(selection.last);
        // If the only mode equals the last one, the full list is drawn from.
        if (draw.isEmpty()) draw = modes;
        selection.last = draw.get(new Random((config.optString("seed", "rear") + ":" + songKey).hashCode())
                .nextInt(draw.size()));
        selection.lastSong = songKey;
        return selection.last;
    }

    private static final class Selection {
        String last = "";
        String lastSong = "";
        String overrideStamp = "";
    }
}
