/*
 * Caches the host state snapshot read through Reader. It refetches after invalidate has bumped the
 * generation, after a second has passed, or when a caller without a revision needs config. config
 * and uploadedFont are stored apart and added back only for callers whose revision differs from
 * the cached one.
 */
package io.github.gartarix.tingyu;

import org.json.JSONObject;

final class RearHostSnapshotCache {
    interface Reader {
        String read(int knownRevision) throws Exception;
    }

    private final Reader reader;
    private volatile long generation;
    private long acceptedGeneration = -1;
    private long fetchedAt = -2_000;
    private int revision = -1;
    private String delta = "{}";
    private JSONObject config;
    private JSONObject font;

    RearHostSnapshotCache(Reader reader) {
        this.reader = reader;
    }

    void invalidate() {
        generation++;
    }

    synchronized String get(int knownRevision, long now) throws Exception {
        // With fetchedAt at 5000, a call at 5999 is served from the cache and one at 6000 reads
        // again.
        if (generation != acceptedGeneration
                || now - fetchedAt >= 1_000
                || (knownRevision < 0 && config != null)) {
            long observedGeneration = -1;
            JSONObject snapshot = null;
            // A read that overlaps invalidate is retried once; if the generation moves during both
            // reads, the call throws instead of caching the result.
            for (int attempt = 0; attempt < 2; attempt++) {
                observedGeneration = generation;
                snapshot = new JSONObject(reader.read(revision));
                if (observedGeneration == generation) break;
                snapshot = null;
            }
            if (snapshot == null) {
                throw new IllegalStateException("Playback changed during snapshot read");
            }
            // A snapshot without config keeps the previous config and font.
            if (snapshot.has("config")) {
                config = snapshot.optJSONObject("config");
                font = snapshot.optJSONObject("uploadedFont");
            }
            revision = snapshot.optInt("revision", -1);
            snapshot.remove("config");
            snapshot.remove("uploadedFont");
            delta = snapshot.toString();
            fetchedAt = now;
            acceptedGeneration = observedGeneration;
        }
        if (knownRevision == revision || config == null) return delta;
        JSONObject full = new JSONObject(delta).put("config", config);
        return full.put("uploadedFont", font == null ? JSONObject.NULL : font).toString();
    }
}
